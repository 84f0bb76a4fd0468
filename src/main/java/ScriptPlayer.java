/**
 * Steps through an event script, a table of short rows in which column 0 selects how each row is
 * handled, and hands rows to EventCommand objects queued on GameCanvas.instance.messages. A row
 * whose column 0 is 0 is started and passed at once; any other value starts the row and sets
 * waiting, so run does nothing more until advance, setPosition or skipToEnd clears it. Reaching a
 * -100 row ends the event: when script[0][0] is not negative it indexes GameCanvas flags, which
 * take the value of the row after the marker at column subPosition.
 */
public final class ScriptPlayer {
	public short[][] script = null;
	public String[] names = null;
	public short position = 0;
	private byte subPosition = 0;
	private boolean waiting = false;

	public ScriptPlayer() {
		reset();
	}

	public final void reset() {
		position = 0;
		subPosition = 0;
		waiting = false;
	}

	public final void run() {
		// -100 marks the end of the script block
		if (script[position][0] == -100) {
			position++;
			if (script[0][0] >= 0) {
				try {
					GameCanvas.instance.flags[script[0][0]] = script[position][subPosition];
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			GameCanvas.instance.eventRunning = false;
			GameCanvas.instance.eventIndex = 0;
			return;
		}
		if (waiting) {
			return;
		}
		while (!waiting) {
			if (script[position][0] < 0) {
				if (!waiting) {
					waiting = true;
					EventCommand command;
					(command = new EventCommand()).start(script[position]);
					GameCanvas.instance.messages.addElement(command);
				}
				continue;
			}
			if (script[position][0] == 0) {
				EventCommand command;
				(command = new EventCommand()).start(script[position]);
				GameCanvas.instance.messages.addElement(command);
				advance();
				continue;
			}
			if (!waiting) {
				waiting = true;
				EventCommand command;
				(command = new EventCommand()).start(script[position]);
				GameCanvas.instance.messages.addElement(command);
			}
		}
	}

	public final void advance() {
		position++;
		waiting = false;
	}

	public final void skipToEnd() {

		do {
			position++;
		} while (script[position][0] != -100);
		waiting = false;
	}

	public final void setPosition(short position) {
		this.position = position;
		waiting = false;
	}

	public final void setSubPosition(byte subPosition) {
		this.subPosition = subPosition;
	}

	public final String getName(short index) {
		return names[index];
	}
}
