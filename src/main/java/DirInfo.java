/**
 * Parses entries where did stores the whole trimmed entry and sid only its value; pid and dirname
 * are dropped, and unknown keys are ignored without throwing.
 */
public class DirInfo {

	public String dirId, sessionId;

	public void parseEntry(String entry) throws Exception {
		if (entry.toLowerCase().startsWith("did="))
			dirId = entry.trim();
		else if (entry.toLowerCase().startsWith("pid="))
			entry.trim(); // ParentDirId
		else if (entry.toLowerCase().startsWith("dirname="))
			entry.trim();
		else if (entry.toLowerCase().startsWith("sid="))
			sessionId = entry.substring(entry.indexOf('=') + 1).trim();
	}
}
