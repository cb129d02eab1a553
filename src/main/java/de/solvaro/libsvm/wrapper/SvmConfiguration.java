/*
 * Holds libsvm training parameters, starting from a C-SVC with an RBF kernel, and exposes setters
 * for gamma, C, degree and cache size. validateConfiguration has libsvm check the parameters
 * against a problem before training.
 */
package de.solvaro.libsvm.wrapper;

import libsvm.svm;
import libsvm.svm_parameter;

public class SvmConfiguration extends svm_parameter {

	/**
	 * The defaults must be set first so that the given kernel replaces the default RBF.
	 */
	public SvmConfiguration(int kernelType) {
		setDefaultValues();

		this.kernel_type = kernelType;
	}

	public SvmConfiguration() {
		setDefaultValues();
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}
	
	public void setC(double c) {
		C = c;
	}

	public double getGamma() {
		return gamma;
	}
	
	public double getC() {
		return C;
	}
	
	public void setDegree(int degree) {
		this.degree = degree;
	}
	
	public int getDegree() {
		return degree;
	}
	
	public boolean validateConfiguration(ClassificationProblem classifictionProblem) {
		String result = svm.svm_check_parameter(classifictionProblem, this);
		// libsvm returns null when it finds no problem; otherwise its message is printed to
		// stderr.
		if (result == null) {
			return true;
		}
		System.err.println(result);

		return false;
	}

	public void setCacheSize(double cacheSizeMb) {
		this.cache_size = cacheSizeMb;
	}

	private void setDefaultValues() {
		this.svm_type = svm_parameter.C_SVC;
		this.kernel_type = svm_parameter.RBF;

		this.degree = 3;
		this.gamma = 0;
		this.coef0 = 0;
		this.nu = 0.5;
		this.cache_size = 100;
		this.C = 1;
		this.eps = 1e-3;
		this.p = 0.1;

		this.shrinking = 1;
		this.probability = 0;
		// No per-class weights: nr_weight of 0 goes with empty weight arrays.
		this.nr_weight = 0;
		this.weight_label = new int[0];
		this.weight = new double[0];
	}
}
