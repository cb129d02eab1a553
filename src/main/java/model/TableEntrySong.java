package model;

import java.nio.file.Path;

import javafx.beans.property.SimpleStringProperty;

/**
 * One row of the classify table: a file name and path plus the class label found for the song.
 */
public class TableEntrySong {
	private SimpleStringProperty fileName;
	private Path filePath;
	private SimpleStringProperty classLabel = new SimpleStringProperty("");

	public TableEntrySong(Path filePath) {
		if (filePath == null)
			throw new IllegalArgumentException("File path must not be null");
		this.fileName = new SimpleStringProperty(filePath.getFileName().toString());
		this.filePath = filePath;
	}

	public Path getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName.get();
	}

	public String getClassLabel() {
		return classLabel.get();
	}

	public void setClassLabel(SimpleStringProperty classLabel) {
		this.classLabel = classLabel;
	}
}
