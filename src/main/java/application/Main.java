package application;

import controller.Dialogs;

import javafx.application.Application;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Main application class responsible for starting up the application.
 * 
 * Configures basic application options and creates the screen manager.
 */
public class Main extends Application
{
	private static final String APPLICATION_NAME = "Mick Tagger";
	private static final int MIN_WIDTH = 800;
	private static final int MIN_HEIGHT = 600;

	private ScreenManager screenManager;

	@Override
	public void start(Stage primaryStage)
	{
		// Any exception that escapes a thread without its own handler is shown to the user in a
		// dialog.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				Dialogs.showExceptionDialog(e);
			}
		});

		primaryStage.setTitle(APPLICATION_NAME);
		primaryStage.getIcons().add(new Image("styles/icon.png"));
		primaryStage.setMinWidth(MIN_WIDTH);
		primaryStage.setMinHeight(MIN_HEIGHT);

		// Create screen manager
		screenManager = new ScreenManager(primaryStage, ScreenManager.SCREEN_MAIN_MENU);
	}

	public static void main(String[] args)
	{
		launch(args);
	}
}
