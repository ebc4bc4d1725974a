// Stand-in for the PLM platform: a file-server download ticket (the URL to post to and the ticket text).
package matrix.db;

public class TicketWrapper {
	private final String actionURL, exportString;

	public TicketWrapper(String actionURL, String exportString) {
		this.actionURL = actionURL;
		this.exportString = exportString;
	}

	public String getActionURL() {
		return actionURL;
	}

	public String getExportString() {
		return exportString;
	}

	@Override
	public String toString() {
		return exportString;
	}
}
