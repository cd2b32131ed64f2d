/**
 * Parses "key=value" entries into fields, where id, name and size keep the whole trimmed entry,
 * key included, but sid keeps only its value. Mimetype, resolution, desc, length and type are
 * accepted and discarded, and any other key throws.
 */
public class DirContent {

	public String sessionId, contentId, contentName, contentSize;
	
	public void parseEntry(String entry) throws Exception{
		if(entry.toLowerCase().startsWith("id=")){
			// Example: "id=7 " stores "id=7", not "7".
			contentId = entry.trim();
		}else if(entry.toLowerCase().startsWith("mimetype=")){
			entry.trim();
		}else if(entry.toLowerCase().startsWith("name=")){
			contentName = entry.trim();
		}else if(entry.toLowerCase().startsWith("size=")){
			contentSize = entry.trim();
		}else if(entry.toLowerCase().startsWith("sid=")){
			sessionId = entry.substring(entry.indexOf('=')+1).trim();
		}else if(entry.toLowerCase().startsWith("resolution=")){
			entry.trim();
		}else if(entry.toLowerCase().startsWith("desc=")){
			entry.trim();
		}else if(entry.toLowerCase().startsWith("length=")){
			entry.trim();
		}else if(entry.toLowerCase().startsWith("type=")){
			entry.trim();
		}else{throw new Exception("PicUpDirContent - Unkown parameter: " + entry);}
	}
	
	
}
