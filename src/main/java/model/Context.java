package model;

import de.solvaro.svm.model.Classifier;

/**
 * Application wide data shared between the screens: the classifier chosen in the main menu.
 */
public class Context {
	private static final Context INSTANCE = new Context();

	private Classifier classifier;

	private Context() {
	}

	public static Context getInstance() {
		return INSTANCE;
	}

	public Classifier getClassifier() {
		return classifier;
	}

	public void setClassifier(Classifier classifier) {
		this.classifier = classifier;
	}
}
