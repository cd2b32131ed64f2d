/**
 * Parses cart lines one "key=value" entry per call into public string fields, matching the key
 * case-insensitively and storing the trimmed text after the first '='; an unrecognized key throws.
 */
public class CartContent {

	public String productName, count, price, cartItemId, productId;

	public void parseEntry(String entry) throws Exception {
		// Example: "Count= 3 " matches the lowercased prefix "count=" and stores "3", while the
		// value keeps its original case.
		if (entry.toLowerCase().startsWith("product="))
			productName = entry.substring(entry.indexOf('=') + 1).trim();
		else if (entry.toLowerCase().startsWith("count="))
			count = entry.substring(entry.indexOf('=') + 1).trim();
		else if (entry.toLowerCase().startsWith("price="))
			price = entry.substring(entry.indexOf('=') + 1).trim();
		else if (entry.toLowerCase().startsWith("id="))
			cartItemId = entry.substring(entry.indexOf('=') + 1).trim();
		else if (entry.toLowerCase().startsWith("productid="))
			productId = entry.substring(entry.indexOf('=') + 1).trim();
		else
			throw new Exception("PicUpCartContent - Unkown parameter: " + entry);
	}
}
