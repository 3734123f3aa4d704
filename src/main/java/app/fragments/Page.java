package app.fragments;

/**
 * A page shown in Main's content area; its id selects the buttons of the button bar.
 */
public interface Page {

	/**
	 * A test expects id 2 for the page shown after the sensor scan times out.
	 */
	int getPageId();
}
