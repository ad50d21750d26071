/*
 * Classifies drawn shapes with a libsvm model loaded from an asset, and checks whether a stroke
 * lies along a straight line. initialize must run before getInstance, which otherwise returns
 * null. predict turns a digit string into numbered features. It returns the model's label when the
 * best class probability reaches PROB_THRESHOLD, and NOT_RECOGNIZED otherwise.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;

public class RecognitionUtil {

	private static final double NOT_RECOGNIZED = -1;
	public static final double OVAL = 1;
	public static final double TRIANGLE = 2;
	public static final double RECTANGLE = 3;
	private static final double PROB_THRESHOLD = 0.8;

	private svm_model model;
	private int nr_class;

	private static RecognitionUtil instance;

	public static  void initialize(Context context) {
		instance = new RecognitionUtil(context);
	}

	public static RecognitionUtil getInstance() {
		return instance;
	}

	private RecognitionUtil(Context context) {
		try {
			InputStream inputStream = context.getAssets().open("shapes_model_24px_prob.libsvm");
			model = svm.svm_load_model(new BufferedReader(new InputStreamReader(inputStream)));
			nr_class = svm.svm_get_nr_class(model);
			int[] labels = new int[nr_class];
			svm.svm_get_labels(model, labels);
		} catch (IOException e) {
			;
		}
	}

	public double predict(String input) {
		int[] intArray = strToIntArray(input);
		return predict(intArray);
	}

	public boolean predictLine(List<Float> predictions, PointF point1, PointF point2) {
		// The tolerance is one twentieth of the longer axis span; from (0,0) to (100,40) the span
		// is 100 and range is 5. predictions holds flattened x,y pairs, so its size must be even,
		// and every pair must lie within range of the line through both points.
		float distance = Math.abs(point2.x - point1.x) > Math.abs(point2.y - point1.y) ? Math.abs(point2.x - point1.x) : Math.abs(point2.y - point1.y);
		float range = distance / 20;
		for (int i = 0; i < predictions.size(); i += 2) {
			float f1 = predictions.get(i);
			float f2 = predictions.get(i+1);
			float calculatedDistance = MathUtils.calculateDistance(new PointF(f1, f2), point1, point2);
			if (calculatedDistance > range) {
				return false;
			}
		}
		return true;
	}

	private double predict(int[] points) {
		double[] probs = new double[nr_class];
		svm_node[] nodes = new svm_node[points.length];
		for(int i=0; i<points.length; i++)	{
			nodes[i] = new svm_node();
			nodes[i].index = i+1;
			nodes[i].value = points[i];
		}
		svm.svm_predict_probability(model, nodes, probs);
		int best_prob_index = 0;
		// Strict > keeps the earlier class on ties.
		for (int i = 1; i < nr_class; i++) {
			if (probs[i] > probs[best_prob_index])
				best_prob_index = i;
		}


		if (probs[best_prob_index] < PROB_THRESHOLD) {
			return NOT_RECOGNIZED;
		} else {
			// The int label is returned as a double, matching the OVAL, TRIANGLE and RECTANGLE
			// constants.
			return model.label[best_prob_index];
		}
	}

	private static int[] strToIntArray(String str) {
		int[] intArray = new int[str.length()];
		for (int i=0; i<str.length(); i++) {
			// Each character becomes its numeric value, so "0110" gives [0, 1, 1, 0]; letters give
			// 10 and up.
			intArray[i] = Character.getNumericValue(str.charAt(i));
		}
		return intArray;
	}

}
