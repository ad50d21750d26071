/*
 * Splits outgoing byte payloads into framed chunks and rebuilds incoming chunks into complete
 * messages. buildMessageChunks gives every chunk of one message a shared random 16-byte id, then a
 * 4-byte part number, a 4-byte part count and a type tag ended by '\n', followed by at most 32000
 * payload bytes. handleReceivedData parses that header and hands single-part messages straight to
 * the callback. It buffers multi-part segments per id in a map held by the shared singleton, and
 * when the segment numbered equal to the count arrives, it sorts, joins and delivers the payload.
 */
package com.zalrorex.liveboard.network.wifi;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WifiProtocol {

    /**
     * Eagerly created single instance, so every caller of getInstance shares the same segment map.
     */
    private static final WifiProtocol instance = new WifiProtocol();

    public static WifiProtocol getInstance() {
        return instance;
    }

    /**
     * Maximum payload bytes per chunk; the 24-byte binary header and the type line are added on
     * top of this.
     */
    private static final int SEGMENT_DATA_LENGTH = 32000;

    /**
     * Returns chunks in part order 1..n. For example, a 70000-byte message becomes three chunks
     * carrying 32000, 32000 and 6000 payload bytes, each headed with count 3 and its own part
     * number.
     */
    public static List<byte[]> buildMessageChunks(byte[] msg, String protocolMsgType) {
        // One id per call, shared by all chunks of this message, is what lets the receiver group
        // segments together.
        byte[] dataId = convertUUIDToByteArray(UUID.randomUUID());
        byte[] protocolMsgTypeBytes = (protocolMsgType + "\n").getBytes(); // '\n' is the protocol separator

        List<byte[]> chunks = new ArrayList<>();
        int msgLength = msg.length;
        // Payloads of up to exactly 32000 bytes, including an empty one, go out as a single chunk
        // marked part 1 of 1.
        if(msgLength <= SEGMENT_DATA_LENGTH) {
            byte[] orderBytes = ByteBuffer.allocate(4).putInt(1).array();
            byte[] totalBytes = ByteBuffer.allocate(4).putInt(1).array();
            byte[] data = addHeader(msg, dataId, orderBytes, totalBytes, protocolMsgTypeBytes);
            chunks.add(data);
        } else {
            // Ceiling division: 70000 / 32000 = 2 with remainder 6000, so chunkCount becomes 3.
            int chunkCount = msgLength / SEGMENT_DATA_LENGTH;
            if ((msgLength % SEGMENT_DATA_LENGTH) != 0) {
                chunkCount += 1;
            }
            byte[] partCountBytes = ByteBuffer.allocate(4).putInt(chunkCount).array();
            int offset = 0;
            // Emits the full-size parts 1..chunkCount-1; the shorter tail part is added after the
            // loop.
            for(int pNum = 0; pNum < chunkCount - 1; pNum++) {
                int end = offset + SEGMENT_DATA_LENGTH;
                byte[] packageOrder = ByteBuffer.allocate(4).putInt(pNum + 1).array();
                byte[] segmentData = Arrays.copyOfRange(msg, offset, end);
                byte[] data = addHeader(segmentData, dataId, packageOrder, partCountBytes, protocolMsgTypeBytes);
                chunks.add(data);
                offset = end;
            }
            // Because the message is longer than one segment, the remainder is non-empty here, so
            // the tail chunk numbered chunkCount is always added.
            if (offset < msgLength) {
                byte[] packageOrder = ByteBuffer.allocate(4).putInt(chunkCount).array();
                byte[] segmentData = Arrays.copyOfRange(msg, offset, msgLength);
                byte[] data = addHeader(segmentData, dataId, packageOrder, partCountBytes, protocolMsgTypeBytes);
                chunks.add(data);
            }
        }

        return chunks;
    }

    private WifiProtocol() { }

    // receive data structure: dataId;pkgId;pkgCount;protocolMsgType;dataContent
    public void handleReceivedData(byte[] bytes, DataCompletedCallback callback) {
        // 24 bytes is the fixed binary header: 16 for the id, 4 for the part number and 4 for the
        // count.
        if(bytes == null || bytes.length < 24) {
            return;
        }
        String dataId = convertByteArrayToUUID(Arrays.copyOf(bytes, 16)).toString();
        int pkgId = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 16, 20)).getInt();
        int pkgCount = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 20, 24)).getInt();
        // Drops frames whose part number falls outside 1..count.
        if(pkgCount < 1 || pkgId < 1 || pkgId > pkgCount) {
            return;
        }

        String data = new String(bytes);
        // The type tag runs from byte 24 to the first '\n'. Everything after that newline is
        // payload, so the payload itself may contain newlines.
        int startIndex = getIndexFromByteArray(bytes, '\n', 24);
        if(startIndex < 0) {
            return;
        }
        String protocolMsgType = new String(Arrays.copyOfRange(bytes, 24, startIndex));

        String dataNoIdLength;
        dataNoIdLength = new String(Arrays.copyOfRange(bytes, startIndex + 1, bytes.length));
        // A 1-of-1 frame skips buffering and is decoded with the platform default charset.
        if(pkgId == pkgCount && pkgCount == 1) { // standalone data package
            callback.onDataCompleted(dataNoIdLength, protocolMsgType);
            return;
        }

        // this is a segment of the data package
        DataPackage dataPackage = new DataPackage(dataId, pkgId, pkgCount,
                new String(Arrays.copyOfRange(bytes, startIndex + 1, bytes.length), Charset.forName("ISO-8859-1")));
        // Segment payloads were decoded as ISO-8859-1 just above, which maps each byte to exactly
        // one char, so the bytes survive concatenation unchanged.
        final List<DataPackage> dataPackages = mDataIdPackageListMap.get(dataId);
        if(dataPackages == null) {
            List<DataPackage> dataPackageList = new ArrayList<>();
            dataPackageList.add(dataPackage);
            mDataIdPackageListMap.put(dataId, dataPackageList);
        } else {
            // Once as many segments as the declared count are buffered, further frames for that id
            // are ignored.
            if(dataPackages.size() >= pkgCount) {
                return;
            }
            dataPackages.add(dataPackage);
            mDataIdPackageListMap.put(dataId, dataPackages);
        }

        // Assembly is triggered by the frame whose part number equals the count. The buffered
        // parts are sorted by order before they are joined.
        if(pkgId == pkgCount) {
            List<DataPackage> packages = mDataIdPackageListMap.get(dataId);
            // sort by order
            Collections.sort(packages, new Comparator<DataPackage>() {
                @Override
                public int compare(DataPackage a, DataPackage b) {
                    return a.getOrder() - b.getOrder();
                }
            });
            // Re-encoding as ISO-8859-1 restores the original bytes, which are then decoded with
            // the default charset, the same way as the single-chunk path.
            String completeData = new String(createDataContent(packages).getBytes(Charset.forName("ISO-8859-1")));
            // Drops the buffered segments for this id once they are delivered.
            mDataIdPackageListMap.remove(dataId);
            callback.onDataCompleted(completeData, protocolMsgType);
        }

    }

    /**
     * Linear scan returning the first index at or after fromIndex whose byte equals the char cast
     * to a byte, or -1 if none is found. This only suits single-byte characters such as '\n'.
     */
    private int getIndexFromByteArray(byte[] array, char ch, int fromIndex) {
        if(fromIndex > array.length) {
            return -1;
        }
        for(int i = fromIndex; i < array.length; i++) {
            if((byte)ch == array[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Concatenates contents in list order, so callers must sort by order first.
     */
    String createDataContent(List<DataPackage> packages) {
        StringBuilder builder = new StringBuilder();
        for(DataPackage pkg : packages) {
            String pkgData = pkg.getContent();
            builder.append(pkgData);
        }
        return builder.toString();
    }

    /**
     * Lays out id, part number, count, type line and payload back to back in one new array.
     */
    private static byte[] addHeader(byte[] data, byte[] dataId, byte[] packageOrder, byte[] packageCount, byte[] protocolMsgType) {
        byte[] headerData = new byte[dataId.length + packageOrder.length + packageCount.length + protocolMsgType.length + data.length];

        System.arraycopy(dataId, 0, headerData, 0, dataId.length);
        System.arraycopy(packageOrder, 0, headerData, dataId.length, packageOrder.length);
        System.arraycopy(packageCount, 0, headerData, dataId.length + packageOrder.length, packageCount.length);
        System.arraycopy(protocolMsgType, 0, headerData, dataId.length + packageOrder.length + packageCount.length, protocolMsgType.length);
        System.arraycopy(data, 0, headerData, dataId.length + packageOrder.length + packageCount.length + protocolMsgType.length, data.length);

        return headerData;
    }

    /**
     * Writes the two 64-bit halves big-endian into 16 bytes; convertByteArrayToUUID reads them
     * back in the same order.
     */
    private static byte[] convertUUIDToByteArray(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    private static UUID convertByteArrayToUUID(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        long high = byteBuffer.getLong();
        long low = byteBuffer.getLong();
        return new UUID(high, low);
    }

    /**
     * Pending segments keyed by the id's UUID string, emptied per id once its message completes.
     */
    private Map<String, List<DataPackage>> mDataIdPackageListMap = new HashMap<>();

    /**
     * Receives the fully decoded payload and the type tag read from the header.
     */
    public interface DataCompletedCallback {
        void onDataCompleted(String data, String protocolMsgType);
    }

}
