/*
 * Switches the primary stage between screens defined in FXML. Each load resolves the resource
 * relative to Main and takes the loader's controller as an Interface. It hands that controller
 * this manager so it can request the next screen, and it builds a new Scene every time. setScreen
 * can also install drag-and-drop handlers that pass each dropped file path to the controller. If
 * loading fails, the stack trace is printed and no new scene is set.
 */
package application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

public class ScreenManager
{
	/**
	 * Classpath resource paths of the screens, passed to the constructor or to setScreen.
	 */
	public static final String SCREEN_MAIN_MENU = "/view/MainMenu.fxml";

	public static final String SCREEN_CLASSIFY = "/view/ClassifyMusic.fxml";

	public static final String SCREEN_SEMANTIC_SORTING = "/view/SemanticSorting.fxml";

	public static final String SCREEN_CREATE_CLASSIFIER = "/view/CreateClassifier.fxml";

	private final Stage primaryStage;
	private Parent parentLayout;
	private Scene currentScene;

	public ScreenManager(Stage primaryStage, String startScreenResource)
	{
		this.primaryStage = primaryStage;

		try
		{
			// Load root layout from fxml file.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class.getResource(startScreenResource));
			parentLayout = loader.load();

			// Give the screen's controller access to the screen manager.
			Interface managedScreen = loader.getController();
			managedScreen.setScreenManager(this);

			currentScene = new Scene(parentLayout);

			primaryStage.setScene(currentScene);
			// Only the constructor shows the stage; setScreen just replaces its scene.
			primaryStage.show();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void setScreen(String screenResource, boolean dragAndDropEnabled)
	{
		try
		{
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class.getResource(screenResource));
			parentLayout = loader.load();

			Interface controller = loader.getController();
			controller.setScreenManager(this);

			currentScene = new Scene(parentLayout);
			
			if (dragAndDropEnabled)
			{
				setDragAndDropHandler(controller);
			}

			primaryStage.setScene(currentScene);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void setDragAndDropHandler(final Interface controller)
	{
		// Handle drag over event
		currentScene.setOnDragOver(new EventHandler<DragEvent>()
		{
			@Override
			public void handle(DragEvent event)
			{
				Dragboard db = event.getDragboard();

				// Accepting COPY is what allows a drop to happen for file drags. Other drags are
				// consumed without accepting any mode, so they cannot be dropped.
				if (db.hasFiles())
				{
					event.acceptTransferModes(TransferMode.COPY);
				}
				else
				{
					event.consume();
				}
			}
		});

		// Handle drag drop event
		currentScene.setOnDragDropped(new EventHandler<DragEvent>()
		{
			@Override
			public void handle(DragEvent event)
			{
				Dragboard db = event.getDragboard();
				boolean success = false;

				if (db.hasFiles())
				{
					success = true;

					for (File file : db.getFiles())
					{
						controller.onFileDragged(file.toPath());
					}
				}

				// Reports success whenever the dragboard held files, whatever each controller does
				// with them.
				event.setDropCompleted(success);
				event.consume();
			}
		});
	}

	public interface Interface
	{
		public void setScreenManager(ScreenManager screenManager);
		
		public void onFileDragged(Path file);
	}
}
