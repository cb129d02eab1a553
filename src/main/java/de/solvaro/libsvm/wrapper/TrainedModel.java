/*
 * Adapts a libsvm svm_model into the wrapper type used by Svm.predict, and saves it to or loads it
 * from a file.
 */
package de.solvaro.libsvm.wrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import libsvm.svm;
import libsvm.svm_model;

public class TrainedModel extends svm_model {

	/**
	 * Only references are copied, so the support vectors and coefficient arrays are shared with
	 * svmModel.
	 */
	public TrainedModel(svm_model svmModel) {
		super();
		
		this.param = svmModel.param;
		this.nr_class = svmModel.nr_class;
		this.l = svmModel.l;
		this.SV = svmModel.SV;
		this.sv_coef = svmModel.sv_coef;
		this.rho = svmModel.rho;
		this.probA = svmModel.probA;
		this.probB = svmModel.probB;
		this.sv_indices = svmModel.sv_indices;
		this.label = svmModel.label;
		this.nSV = svmModel.nSV;
	}
	
	/**
	 * An I/O failure is reported by returning false after printing the stack trace, not by
	 * throwing.
	 */
	public boolean saveToFile(Path filePath) {
		try {
			svm.svm_save_model(filePath.toString(), this);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static final TrainedModel importFromFile(File modelFile) throws IOException {
		return new TrainedModel(svm.svm_load_model(modelFile.getAbsolutePath()));
	}
}
