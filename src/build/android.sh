#!/usr/bin/env bash
# android.sh TARGET_DIR, run by exec-maven-plugin at generate-sources from the project directory: unpacks the
# AARs in TARGET/aar-files (classes into TARGET/classes), links src/main/res + every AAR's res/ with aapt into
# TARGET/aapt/resources.ap_, writes R.java for each AAR package and for the app (or checks a checked-in app R).
set -euo pipefail
T=$1
AARS=$T/aars OUT=$T/aapt GEN=$T/generated-sources/aapt
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$AARS" "$OUT" "$GEN"; mkdir -p "$AARS" "$OUT/compat/values" "$OUT/java" "$GEN" "$T/classes"

# aapt (v1, Android 10) predates some of what AARs hold now; rewrite it to what it reads.
fix_res() {
  local res=$1 name=$2 macros
  # res/*-v30.. need a newer framework (android:lStar, @android:color/system_*): drop them, but keep
  # their names (library code refers to them) as low-priority stubs in the compat overlay.
  { echo '<resources>'
    find "$res" -path "$res/values-*v3[0-9]*/*.xml" -exec cat {} + | sed -nE \
      -e 's#.*<(color|dimen|string|bool|integer) name="([^"]+)".*#<item type="\1" name="\2">@null</item>#p' \
      -e 's#.*<item name="([^"]+)" type="([a-z]+)".*#<item type="\2" name="\1">@null</item>#p' \
      -e 's#.*<style name="([^"]+)".*#<style name="\1" parent=""/>#p' | sort -u
    find "$res" \( -path "$res/color-*v3[0-9]*/*.xml" -o -path "$res/drawable-*v3[0-9]*/*.xml" \) | while read -r f; do
      echo "<item type=\"$(basename "$(dirname "$f")" | cut -d- -f1)\" name=\"$(basename "$f" .xml)\">@null</item>"
    done | sort -u
    echo '</resources>'; } > "$OUT/compat/values/stubs-$name.xml"
  rm -rf "$res"/*-v3[0-9]* "$res"/*-v3[0-9]-*
  # an id referred to (@id/x) before the layout declares it (@+id/x)
  find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  # <id name=..>; a format given again for an android: attr in a declare-styleable; 30% as a dimen
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  # <macro>s: inline them
  macros=$(find "$res" -path "$res/values*/*.xml" -exec grep -ho '<macro name="[^"]*">[^<]*</macro>' {} + || true)
  if [ -n "$macros" ]; then
    sed -E 's%<macro name="([^"]*)">([^<]*)</macro>%s#@macro/\1([^A-Za-z0-9_]|$)#\2\\1#g%' <<<"$macros" > "$OUT/macros-$name.sed"
    find "$res" -name '*.xml' -exec sed -i -E -f "$OUT/macros-$name.sed" -e '/<macro name=/d' {} +
  fi
}

for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar); dir=$AARS/$name
  unzip -q -o "$aar" -d "$dir"
  # trial only: the old support library's resources clash with AndroidX/Material attrs in aapt; its classes stay
  case $name in com.android.support.*|android.arch.*) rm -rf "$dir/res" "$dir/R.txt" ;; esac
  [ -d "$dir/res" ] && fix_res "$dir/res" "$name"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
done

# android: attrs that a declare-styleable names but Android 10 lacks (android:lStar): the library
# reads R.styleable.X_android_lStar, so keep that field by declaring an app attr android_lStar.
aapt dump resources "$FW" | grep -oE 'spec resource 0x0101[0-9a-f]{4} android:attr/[A-Za-z0-9_]+' |
  cut -d/ -f2 | sort -u > "$OUT/framework-attrs.txt"
{ echo '<resources>'
  find "$AARS" -path '*/res/values*/*.xml' -exec cat {} + | grep -oE '<attr name="android:[A-Za-z0-9_]+"' | cut -d: -f2 |
    tr -d '"' | sort -u | comm -23 - "$OUT/framework-attrs.txt" | while read -r attr; do
      echo "  <attr name=\"android_$attr\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>"
      find "$AARS" -path '*/res/values*' -name '*.xml' -exec sed -i "s#<attr name=\"android:$attr\"#<attr name=\"android_$attr\"#g" {} +
    done
  echo '</resources>'; } > "$OUT/compat/values/attrs.xml"

# -S: the first directory wins a clash, so the app comes first and the compat stubs last
res=(-S src/main/res)
for dir in "$AARS"/*/res; do res+=(-S "$dir"); done
res+=(-S "$OUT/compat")
# assets: src/main/assets with the renderers npm serves, which the formula and graph pages load
assets=(-A "$T/assets"); rm -rf "$T/assets"; mkdir -p "$T/npm"; cp -r src/main/assets "$T/assets"
npm_file() { # package@version, its file, where it goes under the assets
  local dir=$T/npm/$1
  if [ ! -f "$dir/$2" ]; then
    mkdir -p "$dir"; tgz=$(cd "$T/npm" && npm pack --prefer-offline --silent "$1" | tail -1)
    tar xzf "$T/npm/$tgz" -C "$dir" --strip-components=1 "package/$2"
  fi
  cp "$dir/$2" "$T/assets/$3"
}
npm_file mathjax@3.2.2 es5/tex-svg.js MathJaxAndroid/tex-svg.js
npm_file function-plot@1.25.4 dist/function-plot.js Desmos/function-plot.js
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FW" \
  "${res[@]}" "${assets[@]}" -J "$OUT/java" --output-text-symbols "$OUT" -F "$OUT/resources.ap_" 2>&1 |
  { grep -v 'has no default translation' || true; }
[ -f "$OUT/resources.ap_" ] || { echo "android.sh: aapt failed" >&2; exit 1; }

# R.java of a package, holding the symbols listed in $2 (an R.txt) with the ids aapt gave them
write_r() {
  local pkg=$1 file=$GEN/${1//.//}/R.java; mkdir -p "$(dirname "$file")"
  awk -v pkg="$pkg" 'FNR == NR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n"; if (!($2 in seen)) { seen[$2] = 1; order[++n] = $2 } }
    END { printf "package %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      print "}" }' "$2" "$OUT/R.txt" > "$file"
}
count=0
for dir in "$AARS"/*; do
  [ -s "$dir/R.txt" ] || continue   # no resources: its classes use no R
  write_r "$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)" "$dir/R.txt"; count=$((count + 1))
done

app=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
mkdir -p "$GEN/${app//.//}" && cp "$OUT/java/${app//.//}/R.java" "$GEN/${app//.//}/R.java"
echo "android.sh: $(ls "$T"/aar-files/*.aar | wc -l) AARs, R.java for $count library packages and the app"
