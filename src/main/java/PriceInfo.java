/**
 * Parses "key=value" entries into product name, price text and id, matching keys
 * case-insensitively and keeping the trimmed value; other keys throw.
 */
public class PriceInfo {

	public String productName, priceText, productId;

	public void parseEntry(String entry) throws Exception {
		if (entry.toLowerCase().startsWith("product="))
			productName = entry.substring(entry.indexOf('=') + 1).trim();
		else if (entry.toLowerCase().startsWith("price="))
			priceText = entry.substring(entry.indexOf('=') + 1).trim();
		else if (entry.toLowerCase().startsWith("id="))
			productId = entry.substring(entry.indexOf('=') + 1).trim();
		else
			throw new Exception("PicUpPriceInfo - Unkown parameter: " + entry);
	}
}
