package fntd;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Answers the modal dialogs of a test as a user does: a modal dialog blocks the test until it is
 * closed, so the answer waits in another thread for the dialog to show.
 */
public class Dialogs {

	/**
	 * Runs answer on the event thread once a new window of the given type shows; windows that
	 * already exist, such as a dialog still closing, are left alone. An answer that fails, as on a
	 * dialog not yet filled in, is tried again.
	 */
	public static <T extends Window> void answer(Class<T> type, Consumer<T> answer) {
		List<Window> old = Arrays.asList(Window.getWindows());
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					for (Window w : Window.getWindows()) {
						if (type.isInstance(w) && w.isShowing() && !old.contains(w)) {
							try {
								EventQueue.invokeAndWait(() -> answer.accept(type.cast(w)));
								return;
							} catch (InvocationTargetException e) {
								System.out.println("Answer not taken by " + w + ": " + e.getCause());
							}
						}
					}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public static void click(Button button) {
		for (ActionListener l : button.getActionListeners()) {
			l.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
		}
	}

	/** The button with the given label anywhere in the container. */
	public static Button button(Container container, String label) {
		for (Component c : container.getComponents()) {
			if (c instanceof Button && label.equals(((Button) c).getLabel())) return (Button) c;
			if (c instanceof Container) {
				Button b = button((Container) c, label);
				if (b != null) return b;
			}
		}
		return null;
	}
}
