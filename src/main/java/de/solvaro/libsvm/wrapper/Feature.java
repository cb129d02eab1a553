package de.solvaro.libsvm.wrapper;

import libsvm.svm_node;

/**
 * Represents a feature in a feature vector
 */
public class Feature extends svm_node {

	/**
	 * index is the libsvm feature index; converted problems number features from 1.
	 */
	public Feature(int index, double value) {
		this.index = index;
		this.value = value;
	}
}
