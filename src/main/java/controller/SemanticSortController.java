/*
 * Runs a JavaFX screen where the user collects MP3 files by dragging them in, or loads saved
 * feature sets from JSON, then analyzes the files on a background thread and exports the result as
 * JSON. Every row lives in tableData, which the table view shows directly, so adding, deleting,
 * clearing and importing all change that one list. onButtonAction sends each button to its
 * handler. startAnalyzerTask copies the row paths, runs an AnalyzerTask and, on success, stores
 * the feature key and songs in fields that exportJSON later reads. FXMLLoader calls initialize
 * after injecting the @FXML fields, and only then are columns bound and the list attached.
 */
package controller;

import application.AnalyzerTask;
import application.ScreenManager;

import de.solvaro.audio.FeatureAnalyzer;
import de.solvaro.svm.model.ClassificationDataSet;
import de.solvaro.svm.model.Song;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import model.TableEntrySongFeatures;

public class SemanticSortController implements ScreenManager.Interface {

	@FXML
	private Label labelHead;
	@FXML
	private TableView<TableEntrySongFeatures> tableSongs;
	@FXML
	private Button btnAnalysis;
	@FXML
	private Button btnExport;
	@FXML
	private Button btnImport;
	@FXML
	private Button btnClear;
	@FXML
	private Button btnHome;
	@FXML
	private Button btnCancel;
	@FXML
	private VBox progressOverlay;

	/**
	 * Holds the task started by the last analysis so the cancel button can stop it. The success
	 * handler sets it back to null; the cancel and failure handlers leave it as it is.
	 */
	private AnalyzerTask analyzerTask;
	private ScreenManager screenManager;

	/**
	 * Songs from the last successful analysis, in the order of the paths passed to the task.
	 * exportJSON writes these, not the current table rows, so rows added or imported later are not
	 * exported.
	 */
	private List<Song> analyzedSongs;
	/**
	 * Feature key from the last successful analysis, passed together with analyzedSongs to the
	 * ClassificationDataSet built on export.
	 */
	private String[] featureKey;

	/**
	 * Single backing list for the table. The clear button empties it through
	 * tableSongs.getItems(), which returns this same list after initialize.
	 */
	private final ObservableList<TableEntrySongFeatures> tableData =
		FXCollections.observableArrayList();

	@FXML
	private void initialize() {
		// Configura tabela
		mapColumns();
		tableSongs.setItems(tableData);
		tableSongs.getSelectionModel().setSelectionMode(
			SelectionMode.MULTIPLE);
		tableSongs.setPlaceholder(new Label("Please add music to analyze"));
		// set delete-key to delete items from list
		tableSongs.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				ObservableList<TableEntrySongFeatures> selectedItems =
						tableSongs.getSelectionModel().getSelectedItems();
				// Removes all selected rows at once with Delete. Export is disabled when nothing
				// is left, which matches the clear button's behaviour.
				if (selectedItems != null && keyEvent.getCode().equals(KeyCode.DELETE)) {
					tableData.removeAll(selectedItems);
					if (tableData.isEmpty()) btnExport.setDisable(true);
				}
			}
		});
	}

	/**
	 * One handler shared by every button, told apart by object identity against the injected
	 * fields. A button wired to this handler in FXML but missing a branch here ends in the
	 * AssertionError below.
	 */
	@FXML
	private void onButtonAction(ActionEvent event) {
		final Object source = event.getSource();
		if (source == btnAnalysis) {
			if (tableData.isEmpty()) {
				Dialogs.showErrorDialog("No songs to analyze.");
			} else {
				// An empty table is rejected above, so the task always gets at least one path.
				analyzerTask = startAnalyzerTask();
			}
		} else if (source == btnExport) {
			System.out.println("export");
			exportJSON();
		} else if (source == btnClear) {
			tableSongs.getItems().clear();
			btnExport.setDisable(true);
		} else if (source == btnHome) {
			screenManager.setScreen(ScreenManager.SCREEN_MAIN_MENU, false);
		} else if (source == btnCancel){
			System.out.println("Analysis cancelled!");
			analyzerTask.cancel(true);
		} else if (source == btnImport) {
			importFromJsonFile();
		} else {
			throw new AssertionError("Unknown action source: " + source);
		}
	}

	/**
	 * Adds the songs of a chosen JSON data set to the rows already present, training songs first
	 * and then test songs, skipping either list when it is null. Export is neither enabled nor
	 * disabled here, and analyzedSongs is not changed.
	 */
	private void importFromJsonFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open JSON file");
		fileChooser.getExtensionFilters().add(
			new FileChooser.ExtensionFilter("JSON File", "*.json"));
		// A null file means the dialog was dismissed, so nothing is imported.
		File file = fileChooser.showOpenDialog(new Stage());
		if (file == null) return;

		try {
			ClassificationDataSet dataSet = ClassificationDataSet
				.importFromJsonFile(file.toPath());
			final List<Song> songs = new LinkedList<>();
			if (dataSet.getTrainingSongs() != null)
				songs.addAll(dataSet.getTrainingSongs());
			if (dataSet.getTestSongs() != null)
				songs.addAll(dataSet.getTestSongs());
			for (Song s : songs) {
				tableData.add(new TableEntrySongFeatures(s));
			}
			// Forces the new rows' cells to be drawn again.
			updateTable();
		} catch (FileNotFoundException e) {
			Dialogs.showErrorDialog("Can not open file");
		}
	}

	/**
	 * Saves the last analysis result, not the table contents, through ClassificationDataSet. The
	 * dialog suggests the name "features" with a *.json filter. A dismissed dialog returns without
	 * writing, and a write error shows an error dialog instead of propagating.
	 */
	private void exportJSON() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save analysis result");
		fileChooser.setInitialFileName("features");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
			"JSON File", "*.json"));
		File file = fileChooser.showSaveDialog(new Stage());
		if (file == null) return;
		ClassificationDataSet dataSet = new ClassificationDataSet(featureKey, analyzedSongs);
		try {
			dataSet.exportToJsonFile(file.toPath());
			Dialogs.showInfoDialog("JSON file exported");
		} catch (IOException e) {
			Dialogs.showErrorDialog("Could not write JSON file.");
		}
	}



	@Override
	public void setScreenManager(ScreenManager screenManager) {
		this.screenManager = screenManager;
	}

	/**
	 * Called for each dropped path. The check uses String.endsWith and is case-sensitive, so
	 * "a.mp3" becomes a row while "a.MP3" is only logged and skipped.
	 */
	@Override
	public void onFileDragged(Path file) {
		String fileName = file.getFileName().toString();
		if (fileName.endsWith(".mp3")) {
			tableData.add(new TableEntrySongFeatures(file));
		} else {
			System.out.println("MP3s only");
		}
	}

	/**
	 * Shows the overlay, which blocks the screen and holds the cancel button, before starting. The
	 * overlay is hidden again only by the success, cancel or failure handlers below. JavaFX runs
	 * these handlers on the application thread, so they may touch the table directly.
	 */
	private AnalyzerTask startAnalyzerTask() {
		progressOverlay.setVisible(true);
		progressOverlay.setDisable(false);
		// copy file list to list of paths
		List<Path> files = new ArrayList<>(tableData.size());
		for (TableEntrySongFeatures song : tableData) {
			files.add(song.getFilePath());
		}
		final AnalyzerTask task
			= new AnalyzerTask(files, new FeatureAnalyzer.Config());
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				// The results are matched to rows by index. With three rows, songs 0 to 2 of the
				// result fill rows 0 to 2, so the result must keep the order of the path list.
				final FeatureAnalyzer.Result result = task.getValue();
				featureKey = result.getFeatureKey();
				analyzedSongs = result.getSongs();
				// move data into the table. Rows dropped during the run come after the analyzed
				// ones and keep no features.
				for (int i = 0; i < analyzedSongs.size(); i++) {
					tableData.get(i).setFeatures(
						analyzedSongs.get(i).getFeatures());
				}
				// After each successful run, the rms column is added to the table's sort order, so
				// rows are sorted by that column.
				tableSongs.getSortOrder().add(rmsColumn);
				updateTable();
				// Export becomes possible only here, because analyzedSongs and featureKey are set
				// only by a successful run.
				btnExport.setDisable(false);
				progressOverlay.setVisible(false);
				progressOverlay.setDisable(true);
				analyzerTask = null;
			}
		});
		task.setOnCancelled(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				progressOverlay.setVisible(false);
				progressOverlay.setDisable(true);
			}
		});
		task.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				progressOverlay.setVisible(false);
				progressOverlay.setDisable(true);
				// The task's exception is shown to the user. The table and the stored result stay
				// as they were before the run.
				Dialogs.showExceptionDialog(task.getException());
			}
		});
		// run the analyzer in another thread
		new Thread(task).start();
		return task;
	}

	/**
	 * Hiding and then showing the first column makes the table rebuild its cells. This brings
	 * features set on existing entries onto the screen, because setFeatures does not replace the
	 * row objects in the list.
	 */
	private void updateTable() {
		// hack to update the table
		tableSongs.getColumns().get(0).setVisible(false);
		tableSongs.getColumns().get(0).setVisible(true);
	}

	/**
	 * Each column field is injected by FXMLLoader by matching its fx:id and is bound to a property
	 * of TableEntrySongFeatures in mapColumns. rmsColumn is also the sort key after analysis.
	 */
	@FXML
	private TableColumn<TableEntrySongFeatures, String> songColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> rmsColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> spectralFluxColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> compactnessColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> spectralVariablityColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> lowEnergyWindowColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> zeroCrossingsColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> strongestBeatColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> beatSumColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> strongestFreqColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> strongestFreqVariablityColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc1Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc2Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc3Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc4Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc5Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc6Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc7Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc8Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc9Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc10Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc11Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc12Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> mfcc13Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> moments1Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> moments2Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> moments3Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> moments4Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> moments5Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> harmonicCentroidColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> spectralSmoothnessColumn;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma1Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma2Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma3Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma4Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma5Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma6Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma7Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma8Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma9Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma10Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma11Column;

	@FXML
	private TableColumn<TableEntrySongFeatures, Double> chroma12Column;


	/**
	 * PropertyValueFactory looks up each name by reflection on TableEntrySongFeatures, first as a
	 * nameProperty() method and then as a getter. A name that matches neither leaves that column's
	 * cells empty rather than failing here.
	 */
	private void mapColumns() {
		songColumn.setCellValueFactory(new PropertyValueFactory<>("fileName"));
		rmsColumn.setCellValueFactory(new PropertyValueFactory<>("rms"));
		spectralFluxColumn.setCellValueFactory(new PropertyValueFactory<>("flux"));
		compactnessColumn.setCellValueFactory(new PropertyValueFactory<>("compactness"));
		spectralVariablityColumn.setCellValueFactory(new PropertyValueFactory<>("spectralVariablity"));
		zeroCrossingsColumn.setCellValueFactory(new PropertyValueFactory<>("zeroCrossings"));
		strongestBeatColumn.setCellValueFactory(new PropertyValueFactory<>("strongestBeat"));
		beatSumColumn.setCellValueFactory(new PropertyValueFactory<>("beatSum"));
		strongestFreqColumn.setCellValueFactory(new PropertyValueFactory<>("strongestFreq"));
		strongestFreqVariablityColumn.setCellValueFactory(new PropertyValueFactory<>("strongestFreqVariablity"));
		// The property name here is "lowEnergyWindows", plural, while the column field's name is
		// singular.
		lowEnergyWindowColumn.setCellValueFactory(new PropertyValueFactory<>("lowEnergyWindows"));
		mfcc1Column.setCellValueFactory(new PropertyValueFactory<>("mfcc1"));
		mfcc2Column.setCellValueFactory(new PropertyValueFactory<>("mfcc2"));
		mfcc3Column.setCellValueFactory(new PropertyValueFactory<>("mfcc3"));
		mfcc4Column.setCellValueFactory(new PropertyValueFactory<>("mfcc4"));
		mfcc5Column.setCellValueFactory(new PropertyValueFactory<>("mfcc5"));
		mfcc6Column.setCellValueFactory(new PropertyValueFactory<>("mfcc6"));
		mfcc7Column.setCellValueFactory(new PropertyValueFactory<>("mfcc7"));
		mfcc8Column.setCellValueFactory(new PropertyValueFactory<>("mfcc8"));
		mfcc9Column.setCellValueFactory(new PropertyValueFactory<>("mfcc9"));
		mfcc10Column.setCellValueFactory(new PropertyValueFactory<>("mfcc10"));
		mfcc11Column.setCellValueFactory(new PropertyValueFactory<>("mfcc11"));
		mfcc12Column.setCellValueFactory(new PropertyValueFactory<>("mfcc12"));
		mfcc13Column.setCellValueFactory(new PropertyValueFactory<>("mfcc13"));
		moments1Column.setCellValueFactory(new PropertyValueFactory<>("moments1"));
		moments2Column.setCellValueFactory(new PropertyValueFactory<>("moments2"));
		moments3Column.setCellValueFactory(new PropertyValueFactory<>("moments3"));
		moments4Column.setCellValueFactory(new PropertyValueFactory<>("moments4"));
		moments5Column.setCellValueFactory(new PropertyValueFactory<>("moments5"));
		harmonicCentroidColumn.setCellValueFactory(new PropertyValueFactory<>("harmonicCentroid"));
		spectralSmoothnessColumn.setCellValueFactory(new PropertyValueFactory<>("spectralSmoothness"));
		chroma1Column.setCellValueFactory(new PropertyValueFactory<>("chroma1"));
		chroma2Column.setCellValueFactory(new PropertyValueFactory<>("chroma2"));
		chroma3Column.setCellValueFactory(new PropertyValueFactory<>("chroma3"));
		chroma4Column.setCellValueFactory(new PropertyValueFactory<>("chroma4"));
		chroma5Column.setCellValueFactory(new PropertyValueFactory<>("chroma5"));
		chroma6Column.setCellValueFactory(new PropertyValueFactory<>("chroma6"));
		chroma7Column.setCellValueFactory(new PropertyValueFactory<>("chroma7"));
		chroma8Column.setCellValueFactory(new PropertyValueFactory<>("chroma8"));
		chroma9Column.setCellValueFactory(new PropertyValueFactory<>("chroma9"));
		chroma10Column.setCellValueFactory(new PropertyValueFactory<>("chroma10"));
		chroma11Column.setCellValueFactory(new PropertyValueFactory<>("chroma11"));
		chroma12Column.setCellValueFactory(new PropertyValueFactory<>("chroma12"));
	}

}
