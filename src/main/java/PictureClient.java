/*
 * Talks HTTP to a picture and shop server on behalf of the shared PicUp object and stores each
 * parsed reply in that object. Each request method checks app.nextState for an abort and opens an
 * HttpConnection from a URL and session id held in app. It reads the whole reply, cuts it into
 * trimmed lines with splitLines and passes them to applyResponse with a method id. applyResponse
 * treats the first line as a status code and, when it is 0, parses the remaining lines into fields
 * of app. Calls build on each other: login stores the service URLs, getDirList fills the
 * directories that getDirContents and uploadFile use, getDirContents fills pictureEntries for
 * thumbnails, picture loads, delete and addToCart, and getProductInfos, showCart and getAddress
 * feed the cart and order calls. uploadFile streams a local file as a series of 102400-byte
 * multipart POSTs.
 */
import com.siemens.mp.io.file.FileConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class PictureClient
{
    /**
     * Read buffer for upload payloads, reused by every packet of every upload on this instance; at
     * 10240 bytes, ten full reads fill exactly one 102400-byte packet.
     */
    private byte[] chunkBuffer = new byte[10240];
    /**
     * Filled by loadPictureData with the whole body when the server answers with image/jpg or
     * video/3gp; a text reply leaves it as it was.
     */
    public byte[] imageData;
    /**
     * Byte count of imageData, set at the same moment as imageData.
     */
    public int imageLength;
    /**
     * Static, so every PictureClient shares the one PicUp that the latest constructor was given;
     * all parsed results are written into its fields rather than returned.
     */
    static PicUp app;

    public PictureClient(PicUp app)
    {
        // Assigning the static field also replaces the app seen by any instance created earlier.
        PictureClient.app = app;
    }

    public int applyResponse(String[] response, int methodId) throws Exception
    {
        // A null or empty array is the one error raised before the status code is read.
        if ((response == null) || (response.length <= 0)) {
            throw new Exception("No response from server.");
        }
        int responseId = Integer.parseInt(response[0]);
        if (responseId != 0) {
            // On a nonzero code, a second line longer than one character becomes app.errorText; a
            // missing or one-character message leaves the previous errorText in place.
            if ((response.length > 1) && (response[1] != null) && (response[1].length() > 1)) {
                app.errorText = response[1];
            }
        } else
            switch (methodId)
            {
            // Login reply: each later line is key=value, matched by prefix on the lowercased line,
            // while the value is cut from the original line after its first '=' and trimmed, so it
            // keeps its case. For example "UploadUrl= /up " sets app.uploadUrl to "/up".
            case 0:
                for (int i = 1; i < response.length; i++)
                    if (response[i].toLowerCase().startsWith("createdirurl=")) {
                        // This key is accepted so it does not reach the unknown-parameter error
                        // below, but its value is only held in a local and not written to app.
                        String rD = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("uploadurl=")) {
                        app.uploadUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("dirlisturl=")) {
                        app.dirListUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("dircontentsurl=")) {
                        app.dirContentsUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("getitemurl=")) {
                        app.getItemUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("getitemvideourl=")) {
                        app.getItemVideoUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("deletedirurl=")) {
                        String dD = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("deleteitemurl=")) {
                        app.deleteItemUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("sid=")) {
                        // The session id is kept as sent and is later placed directly after '?' in
                        // the request URLs.
                        app.sessionId = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("rsurl=")) {
                        String rS = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("addcarturl=")) {
                        app.addCartUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("showcarturl=")) {
                        app.showCartUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("updatecarturl=")) {
                        app.updateCartUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("removecartitemurl=")) {
                        app.removeCartItemUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("getproductinfosurl=")) {
                        app.getProductInfosUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("getorderstatusurl=")) {
                        app.getOrderStatusUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("sendorderurl=")) {
                        String sO = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("sendorderaddressurl=")) {
                        app.sendOrderAddressUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("getaddressurl=")) {
                        app.getAddressUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (response[i].toLowerCase().startsWith("getcountrylisturl=")) {
                        app.getCountryListUrl = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                    else if (!response[i].toLowerCase().startsWith("version=")) {
                        throw new Exception("Login - Unkown Parameter: " + response[i]);
                    }
                break;
            case 2:
            {
                // checkCount compares the count with the total number of lines only, not with
                // count times paramCount, so a short reply can still run past the array and throw
                // ArrayIndexOutOfBoundsException.
                int dirCount = checkCount(Integer.parseInt(response[1]), response.length);
                int paramCount = Integer.parseInt(response[2]);
                // The old array is dropped before parsing, so an exception part way leaves
                // app.directories partly filled with DirInfo objects.
                app.directories = null;
                app.directories = new DirInfo[dirCount];
                int i = 0;
                for (i = 0; i < app.directories.length; i++) {
                    app.directories[i] = new DirInfo();
                    for (int j = 0; j < paramCount; j++) {
                        app.directories[i].parseEntry(response[(i * paramCount + j + 3)]);
                    }
                }
                // Later directories overwrite earlier ones, so the last DirInfo that carries a
                // sessionId decides app.sessionId.
                for (i = 0; i < app.directories.length; i++)
                    if (app.directories[i].sessionId != null) {
                        app.sessionId = app.directories[i].sessionId;
                    }
                break;
            }
            case 3:
            {
                int picCount = checkCount(Integer.parseInt(response[1]), response.length);

                boolean exists = false;

                // The id must equal, by compareTo, the dirId of a directory from the last
                // getDirList, which therefore has to run first; a null app.directories throws
                // NullPointerException.
                String reqDirId = response[2];
                for (int i = 0; i < app.directories.length; i++) {
                    if (reqDirId.compareTo(app.directories[i].dirId) == 0) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    throw new Exception("No according directory for picture found");
                }

                // Entries already loaded are kept and appended behind the new ones
                DirContent[] tempPic = null;
                // Earlier entries are kept only when there is more than one directory, because
                // getDirContents loads one directory after another into this same array; with a
                // single directory each reply replaces the list.
                if ((app.pictureEntries != null) && (app.directories.length > 1)) {
                    tempPic = new DirContent[app.pictureEntries.length];
                    System.arraycopy(app.pictureEntries, 0, tempPic, 0, app.pictureEntries.length);
                }
                app.pictureEntries = null;
                int o = 0; if (tempPic != null) o = tempPic.length;
                // Room for the announced count plus the kept entries: 4 new pictures and 6 kept
                // ones give 10 slots.
                app.pictureEntries = new DirContent[picCount + o];
                int k = 0; int j = 3;
                // Parsing stops at the end of the array or the end of the reply, whichever comes
                // first, so k ends as the number of entries actually parsed.
                do { if ((k >= app.pictureEntries.length) || (j >= response.length))
                        break;
                    app.pictureEntries[k] = new DirContent();
                    // Each entry opens with its own line count; a non-numeric line throws
                    // NumberFormatException and a count that is too large can push j past the
                    // reply.
                    int entryCount = Integer.parseInt(response[j]);
                    j++;
                    for (int i = 0; i < entryCount; i++) {
                        app.pictureEntries[k].parseEntry(response[j]); j++;
                    }
                    k++;
                }
                while (true);
                // Only the freshly parsed entries are searched for a session id, and the last one
                // that carries it wins.
                for (int i = 0; i < k; i++)
                    if (app.pictureEntries[i].sessionId != null) {
                        app.sessionId = app.pictureEntries[i].sessionId;
                    }
                if (tempPic != null) {
                    // Kept entries go straight after the parsed ones, at k rather than at
                    // picCount; when fewer entries were parsed than announced, the slots at the
                    // end of the array stay null.
                    System.arraycopy(tempPic, 0, app.pictureEntries, k, tempPic.length);
                }
                break;
            }
            // Delete reply: free= lines are skipped, a sid= line replaces the session id, and any
            // other line throws.
            case 5:
                for (int i = 1; i < response.length; i++)
                    if (!response[i].toLowerCase().startsWith("free=")) {
                        if (!response[i].toLowerCase().startsWith("sid=")) {
                            throw new Exception("Delete Item - Unkown Parameter: " + response[i]);
                        }
                        app.sessionId = response[i].substring(response[i].indexOf('=') + 1).trim();
                    }
                break;
            case 7:
            {
                app.cartTitle = response[1];
                int itemCount = checkCount(Integer.parseInt(response[2]), response.length);
                int cnt = 3;
                // The array is sized from the checked count before any item is read, so a short
                // reply leaves later slots unfilled when the read at response[cnt] throws.
                app.cartEntries = new CartContent[itemCount];
                for (int i = 0; i < app.cartEntries.length; i++) {
                    app.cartEntries[i] = new CartContent();
                    for (int j = 0; j < 5; j++) {
                        app.cartEntries[i].parseEntry(response[cnt]); cnt++;
                    }
                }

                break;
            }
            case 10:
            {
                int prodCount = checkCount(Integer.parseInt(response[1]), response.length);
                int n = 2;
                app.productEntries = new PriceInfo[prodCount];
                for (int i = 0; i < app.productEntries.length; i++) {
                    app.productEntries[i] = new PriceInfo();
                    for (int m = 0; m < 3; m++) {
                        app.productEntries[i].parseEntry(response[n]); n++;
                    }
                }
                break;
            }
            case 13:
            {
                int fieldCount = Integer.parseInt(response[1]);
                int pointer = 2;
                // pointer advances on every pass and i counts the lines examined, so exactly
                // fieldCount lines starting at index 2 are looked at; app.formValues needs at
                // least seven slots.
                for (int i = 0; i < fieldCount; pointer++) {
                    if (response[pointer].toLowerCase().startsWith("name=")) {
                        app.formValues[0] = response[pointer].substring(response[pointer].indexOf('=') + 1).trim();
                    }
                    else if (response[pointer].toLowerCase().startsWith("surename=")) {
                        app.formValues[1] = response[pointer].substring(response[pointer].indexOf('=') + 1).trim();
                    }
                    else if (response[pointer].toLowerCase().startsWith("street=")) {
                        app.formValues[2] = response[pointer].substring(response[pointer].indexOf('=') + 1).trim();
                    }
                    else if (response[pointer].toLowerCase().startsWith("company=")) {
                        app.formValues[3] = response[pointer].substring(response[pointer].indexOf('=') + 1).trim();
                    }
                    else if (response[pointer].toLowerCase().startsWith("zip=")) {
                        app.formValues[4] = response[pointer].substring(response[pointer].indexOf('=') + 1).trim();
                    }
                    else if (response[pointer].toLowerCase().startsWith("city=")) {
                        app.formValues[5] = response[pointer].substring(response[pointer].indexOf('=') + 1).trim();
                    }
                    else if (response[pointer].toLowerCase().startsWith("country=")) {
                        app.formValues[6] = response[pointer].substring(response[pointer].indexOf('=') + 1).trim(); } i++;
                }
                break;
            }
            case 17:
            {
                int cueCount = checkCount(Integer.parseInt(response[1]), response.length);
                app.countryKeys = new String[cueCount];
                app.countryNames = new String[cueCount];
                for (int i = 0; i < cueCount; i++) {
                    // The split happens at the first '=', so a name may itself contain '=';
                    // neither part is trimmed beyond what splitLines did at the line ends.
                    int chIndex = response[(2 + i)].indexOf('=');
                    app.countryKeys[i] = response[(2 + i)].substring(0, chIndex);
                    app.countryNames[i] = response[(2 + i)].substring(chIndex + 1);
                }
            }
            // The country case falls through into these labels, which do nothing; for these ids
            // only the status code is reported.
            case 6:
            case 8:
            case 9:
            case 1:
            case 12:
            case 14:
            case 15:
            case 16:
            case 11:
            case 4:
            }
        // Returned on every path that did not throw; callers compare it with 0.
        return responseId;
    }

    /**
     * Accepts a count from 0 up to the number of reply lines inclusive and returns it unchanged; a
     * count of 5 with 4 lines throws. This gives an explicit error before arrays are sized from
     * server data.
     */
    private static int checkCount(int count, int available) throws Exception
    {
        if ((count < 0) || (count > available)) {
            throw new Exception("Invalid item count: " + count);
        }
        return count;
    }

    /**
     * Reads at most length bytes in blocks of up to 512 and stops early at end of stream, so the
     * result may be shorter than length. Callers pass Integer.MAX_VALUE to mean reading until the
     * stream ends.
     */
    private static byte[] readData(InputStream in, int length) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int remaining = length;
        while (remaining > 0) {
            // Math.min keeps the last read from going past length: with length 1300 the reads ask
            // for 512, 512 and then 276 bytes.
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            // read returns -1 at end of stream; a result of 0 is also taken as the end, since it
            // would never lower remaining.
            if (n <= 0) break;
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Splits at each '\n' and trims every piece, which also removes a '\r' before the newline.
     * Empty lines in the middle are kept, but the text after the last newline is added only when
     * it is non-empty, so "0\r\nsid=x\r\n" yields ["0", "sid=x"] and "a\n\nb" yields ["a", "",
     * "b"].
     */
    public String[] splitLines(String s)
    {
        Vector vecLines = new Vector();

        int i = 1; int indexA = -1;
        // indexA holds the position of the last newline found and starts at -1, so the first piece
        // begins at index 0.
        while (s.indexOf('\n', indexA + 1) >= 0) {
            int start = indexA + 1;
            indexA = s.indexOf('\n', indexA + 1);
            vecLines.addElement(s.substring(start, indexA).trim());
            i++;
        }

        if (s.substring(indexA + 1).length() > 0) {
            vecLines.addElement(s.substring(indexA + 1).trim());
        }

        String[] retVal = new String[vecLines.size()];

        // copyInto fills an array sized exactly to the number of collected lines.
        vecLines.copyInto(retVal);

        return retVal;
    }

    /**
     * Fetches the country list by GET on app.getCountryListUrl with the session id and the device
     * IMEI as username, and stores keys and names in app through id 17; login must have set the
     * URL first.
     */
    public int getCountryList() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        try
        {
            // Abort point: when app.nextState is -1 before the connection opens, the request stops
            // with an exception.
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            // System.getProperty returns null for an undefined property, and trim then throws
            // NullPointerException; login catches that case and falls back to a default instead.
            c = (HttpConnection)Connector.open(app.getCountryListUrl + "?" + app.sessionId + "&" + "username" + "=" + System.getProperty("com.siemens.IMEI").trim(), Connector.READ);

            // A GET with no body, so the connection was opened with Connector.READ.
            c.setRequestMethod("GET");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

            // Second abort point, after the request is prepared and before the reply is fetched.
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            c_dis = c.openInputStream();

            String type = c.getType();

            // getLength gives -1 when the server sends no length; the int cast keeps it at -1,
            // which selects the read-to-end branch.
            int length = (int)c.getLength();
            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            // Without a length each byte is cast directly to a char, one char per byte; with a
            // length, new String(data) decodes with the platform default encoding, so non-ASCII
            // text can come out differently in the two branches.
            if (length <= 0) {
                sbDataBuffer = new StringBuffer();

                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    sbDataBuffer.append((char)b);
                }

            }
            else
            {
                data = readData(c_dis, length);

                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));

            // The code from the first line is returned; a nonzero code leaves the country arrays
            // as they were.
            int rC = applyResponse(lines, 17);

            return rC;
        }
        finally
        {
            // The stream is closed before the connection, also when an abort or exception leaves
            // the try early; either may still be null.
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
    }

    /**
     * GET on app.getAddressUrl with the session id and the IMEI as username; a 0 status fills
     * app.formValues through id 13, and sendOrderAddress sends those values back.
     */
    public int getAddress() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            // The username comes from the same IMEI property as in getCountryList, with the same
            // exception when the property is missing.
            c = (HttpConnection)Connector.open(app.getAddressUrl + "?" + app.sessionId + "&" + "username" + "=" + System.getProperty("com.siemens.IMEI").trim(), Connector.READ);

            c.setRequestMethod("GET");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            c_dis = c.openInputStream();

            String type = c.getType();

            int length = (int)c.getLength();

            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            if (length <= 0) {
                sbDataBuffer = new StringBuffer();

                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    sbDataBuffer.append((char)b);
                }

            }
            else
            {
                data = readData(c_dis, length);

                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));

            int rC = applyResponse(lines, 13);

            return rC;
        }
        finally
        {
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
    }

    /**
     * POSTs the session id and the seven address fields from app.formValues as multipart/form-data
     * with boundary AaB03x to app.sendOrderAddressUrl; the reply yields only a status code (id
     * 16).
     */
    public int sendOrderAddress() throws Exception
    {
        HttpConnection c = null;
        DataInputStream c_dis = null;
        OutputStream c_dos = null;

        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            // mobilesid carries only the text after the first '=' in app.sessionId, or the whole
            // string when it has none. Fields go out as Name, Surename, Street, Zip, City,
            // Country, Company, so Company comes from formValues[3] although it is sent last; a
            // null slot is appended as the text "null".
            String text = new StringBuffer().append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"mobilesid\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(app.sessionId.substring(app.sessionId.indexOf('=') + 1).trim()).append("\r\n").append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"Name\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(app.formValues[0]).append("\r\n").append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"Surename\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(app.formValues[1]).append("\r\n").append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"Street\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(app.formValues[2]).append("\r\n").append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"Zip\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(app.formValues[4]).append("\r\n").append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"City\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(app.formValues[5]).append("\r\n").append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"Country\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(app.formValues[6]).append("\r\n").append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"Company\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(app.formValues[3]).append("\r\n").append("--AaB03x--").toString();
            // getBytes encodes with the platform default encoding, while each part declares utf-8.
            byte[] sendData = text.getBytes();

            c = (HttpConnection)Connector.open(app.sendOrderAddressUrl, Connector.READ_WRITE);

            c.setRequestMethod("POST");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
            // Content-Length is the byte count of sendData, not the character count of text, so it
            // matches what is written.
            c.setRequestProperty("Content-Length", new StringBuffer().append("").append(sendData.length).toString());
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            // The whole body is written before the reply is opened; once the input side is opened,
            // nothing more can be added to the request.
            c_dos = c.openOutputStream();
            c_dos.write(sendData);
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            c_dis = c.openDataInputStream();

            String type = c.getType();

            int length = (int)c.getLength();
            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            if (length <= 0) {
                sbDataBuffer = new StringBuffer();

                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    // Without a Content-Length only the first 1000 characters are kept, yet the
                    // loop still drains the stream to its end.
                    if (sbDataBuffer.length() < 1000) {
                        sbDataBuffer.append((char)b);
                    }
                }

            }
            else
            {
                data = readData(c_dis, length);

                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));

            int rC = applyResponse(lines, 16);

            return rC;
        }
        finally
        {
            // Closed in reverse order of use; any of them may be null if an abort or failure came
            // first.
            if (c_dis != null) c_dis.close();
            if (c_dos != null) c_dos.close();
            if (c != null) c.close();
        }
    }

    /**
     * GET on app.showCartUrl with the session id; a 0 status fills app.cartTitle and
     * app.cartEntries through id 7, and removeCartItem and updateCart index these with
     * app.cartItemIndex.
     */
    public int showCart() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            // The session id follows '?' exactly as stored, with no key name or URL encoding added
            // here.
            c = (HttpConnection)Connector.open(app.showCartUrl + "?" + app.sessionId, Connector.READ);

            c.setRequestMethod("GET");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            c_dis = c.openInputStream();

            String type = c.getType();

            int length = (int)c.getLength();
            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            if (length <= 0) {
                sbDataBuffer = new StringBuffer();

                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    sbDataBuffer.append((char)b);
                }

            }
            else
            {
                data = readData(c_dis, length);

                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));

            int rC = applyResponse(lines, 7);

            return rC;
        }
        finally
        {
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
    }

    /**
     * GET on app.getProductInfosUrl with the session id; a 0 status replaces app.productEntries
     * through id 10, the list that addToCart and updateCart search by product name.
     */
    public int getProductInfos() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            c = (HttpConnection)Connector.open(app.getProductInfosUrl + "?" + app.sessionId, Connector.READ);

            c.setRequestMethod("GET");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            c_dis = c.openInputStream();

            String type = c.getType();

            int length = (int)c.getLength();
            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            if (length <= 0) {
                sbDataBuffer = new StringBuffer();

                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    sbDataBuffer.append((char)b);
                }

            }
            else
            {
                data = readData(c_dis, length);

                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));

            int rC = applyResponse(lines, 10);

            return rC;
        }
        finally
        {
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
    }

    /**
     * Removes the cart entry at app.cartItemIndex by sending its cartItemId and productId as Id
     * and Product; showCart must have filled app.cartEntries first, and the reply gives only a
     * status code (id 15).
     */
    public int removeCartItem() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            // An index outside app.cartEntries throws ArrayIndexOutOfBoundsException before any
            // connection exists.
            c = (HttpConnection)Connector.open(app.removeCartItemUrl + "?" + app.sessionId + "&" + "Id" + "=" + app.cartEntries[app.cartItemIndex].cartItemId + "&" + "Product" + "=" + app.cartEntries[app.cartItemIndex].productId, Connector.READ);

            c.setRequestMethod("GET");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            c_dis = c.openInputStream();

            String type = c.getType();

            int length = (int)c.getLength();
            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            if (length <= 0) {
                sbDataBuffer = new StringBuffer();

                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    sbDataBuffer.append((char)b);
                }

            }
            else
            {
                data = readData(c_dis, length);

                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));

            int rC = applyResponse(lines, 15);

            return rC;
        }
        finally
        {
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
    }

    /**
     * Changes the cart entry at app.cartItemIndex to the product named in app.fieldValues[0], with
     * the quantity text from app.fieldValues[1]; returns the status code of reply id 14.
     */
    public int updateCart() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            String pId = null;
            // A linear search for an exact, case-sensitive name match in the list from
            // getProductInfos; the first match wins, so duplicate names map to the earlier
            // product.
            for (int i = 0; i < app.productEntries.length; i++) {
                if (app.fieldValues[0].compareTo(app.productEntries[i].productName) == 0) {
                    pId = app.productEntries[i].productId;
                    break;
                }
            }

            // With no matching name no request is sent at all.
            if (pId == null) {
                throw new Exception("Bad product id");
            }

            // fieldValues[1] goes into the URL as typed; it is not checked to be a number here.
            c = (HttpConnection)Connector.open(app.updateCartUrl + "?" + app.sessionId + "&" + "Id" + "=" + app.cartEntries[app.cartItemIndex].cartItemId + "&" + "Product" + "=" + pId + "&" + "Count" + "=" + app.fieldValues[1], Connector.READ);

            c.setRequestMethod("GET");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            c_dis = c.openInputStream();

            String type = c.getType();

            int length = (int)c.getLength();
            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            if (length <= 0) {
                sbDataBuffer = new StringBuffer();

                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    sbDataBuffer.append((char)b);
                }

            }
            else
            {
                data = readData(c_dis, length);

                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));

            int rC = applyResponse(lines, 14);

            return rC;
        }
        finally
        {
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
    }

    /**
     * Adds the current picture, app.pictureEntries[app.currentPicture], to the cart as the product
     * named in app.fieldValues[0] with the quantity in app.fieldValues[1]; the reply gives a
     * status code through id 6.
     */
    public int addToCart() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            String pId = null;
            // Same lookup as in updateCart: the first product whose name equals fieldValues[0]
            // exactly supplies the id.
            for (int i = 0; i < app.productEntries.length; i++) {
                if (app.fieldValues[0].compareTo(app.productEntries[i].productName) == 0) {
                    pId = app.productEntries[i].productId;
                    break;
                }

            }

            if (pId == null) {
                throw new Exception("Bad product id");
            }

            // contentId is appended after '&' as stored, while Product and Count are written with
            // their key names here.
            c = (HttpConnection)Connector.open(app.addCartUrl + "?" + app.sessionId + "&" + app.pictureEntries[app.currentPicture].contentId + "&" + "Product" + "=" + pId + "&" + "Count" + "=" + app.fieldValues[1], Connector.READ);

            c.setRequestMethod("GET");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            c_dis = c.openInputStream();

            String type = c.getType();

            int length = (int)c.getLength();
            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            if (length <= 0) {
                sbDataBuffer = new StringBuffer();

                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    sbDataBuffer.append((char)b);
                }

            }
            else
            {
                data = readData(c_dis, length);

                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));

            int rC = applyResponse(lines, 6);

            return rC;
        }
        finally
        {
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
    }

    /**
     * GET on app.getOrderStatusUrl with the session id; id 11 returns the status code and writes
     * nothing into app.
     */
    public int getOrderStatus() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            c = (HttpConnection)Connector.open(app.getOrderStatusUrl + "?" + app.sessionId, Connector.READ);

            c.setRequestMethod("GET");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            c_dis = c.openInputStream();

            String type = c.getType();

            int length = (int)c.getLength();
            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            if (length <= 0) {
                sbDataBuffer = new StringBuffer();

                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    sbDataBuffer.append((char)b);
                }

            }
            else
            {
                data = readData(c_dis, length);

                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));

            int rC = applyResponse(lines, 11);

            return rC;
        }
        finally
        {
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
    }

    /**
     * Requests the contents of each directory from getDirList in turn, one connection per
     * directory, and lets applyResponse id 3 merge each reply into app.pictureEntries. When all
     * requests are done, app.pageCount is derived from the total entry count.
     */
    public int getDirContents() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        int rC = 0;

        // Reset first, so an exception in any directory request leaves pageCount at 0.
        app.pageCount = 0;

        // With an empty directory array no request is made, rC stays 0 and pictureEntries keeps
        // whatever it held.
        for (int i = 0; i < app.directories.length; i++)
            try
            {
                if (app.nextState == -1) {
                    throw new Exception("Send process aborted");
                }
                // dirId is appended after '&' exactly as stored in DirInfo.
                c = (HttpConnection)Connector.open(app.dirContentsUrl + "?" + app.sessionId + "&" + app.directories[i].dirId, Connector.READ);

                c.setRequestMethod("GET");

                String tempS = System.getProperty("microedition.platform");
                c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

                if (app.nextState == -1) {
                    throw new Exception("Send process aborted");
                }

                c_dis = c.openInputStream();

                String type = c.getType();

                int length = (int)c.getLength();
                byte[] data = null;

                StringBuffer sbDataBuffer = null;

                if (length <= 0) {
                    sbDataBuffer = new StringBuffer();

                    int b = 0;
                    while ((b = c_dis.read()) != -1) {
                        sbDataBuffer.append((char)b);
                    }

                }
                else
                {
                    data = readData(c_dis, length);

                    sbDataBuffer = new StringBuffer(new String(data));
                }

                String[] lines = splitLines(new String(sbDataBuffer));

                rC = applyResponse(lines, 3);

                // Only status 2 survives; every other code, error codes included, becomes 0, and
                // the value left by the last directory is returned.
                if (rC != 2)
                    rC = 0;
            }
            finally
            {
                // Closing inside the loop keeps at most one connection open while the directories
                // are fetched.
                if (c_dis != null) c_dis.close();
                if (c != null) c.close();
            }
        // 15 thumbnails per page
        if (app.pictureEntries != null)
            app.pageCount = ((app.pictureEntries.length - 1) / 15);
        else
            app.pageCount = 0;
        // The pageCount set just above is the index of the last page, not the number of pages: 31
        // entries give (31-1)/15 = 2, pages 0 to 2; 15 entries give 0; and an empty array gives
        // -1/15 = 0, because Java integer division truncates toward zero.
        return rC;
    }

    /**
     * GET on app.dirListUrl with the session id; id 2 rebuilds app.directories, which
     * getDirContents and uploadFile read next.
     */
    public int getDirList() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            c = (HttpConnection)Connector.open(app.dirListUrl + "?" + app.sessionId, Connector.READ);

            c.setRequestMethod("GET");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            c_dis = c.openInputStream();

            String type = c.getType();

            int length = (int)c.getLength();
            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            if (length <= 0)
            {
                sbDataBuffer = new StringBuffer();
                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    sbDataBuffer.append((char)b);
                }
            }
            else
            {
                data = readData(c_dis, length);
                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));
            int rC = applyResponse(lines, 2);
            return rC;
        }
        finally
        {
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
    }

    /**
     * Opens the session: POSTs the protocol version, the IMEI as username, a fixed password and
     * the upper-cased app.locale as language to a fixed address. On status 0 the reply's session
     * id and service URLs are stored through id 0. It is the only request whose URL is not taken
     * from app, so it has to come before all the others.
     */
    public int login() throws Exception
    {
        HttpConnection c = null;
        DataInputStream c_dis = null;
        OutputStream c_dos = null;

        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            // A fixed default username is kept when reading or trimming the IMEI property throws,
            // such as when the property is absent and getProperty returns null.
            String rIMEI = "000001234567890";
            try {
                rIMEI = System.getProperty("com.siemens.IMEI").trim();
            }
            catch (Exception localException) {
            }
            // Same multipart layout and AaB03x boundary as the other POSTs; app.locale must be
            // non-null for toUpperCase.
            String text = new StringBuffer().append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"Version\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append("00.04").append("\r\n").append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"Username\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(rIMEI).append("\r\n").append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"Password\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append("none").append("\r\n").append("--AaB03x\r\n").append("Content-Disposition: form-data; name=\"Language\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(app.locale.toUpperCase()).append("\r\n").append("--AaB03x--").toString();
            byte[] sendData = text.getBytes();

            // Opened with Connector.READ_WRITE because this request carries a body.
            c = (HttpConnection)Connector.open("http://photos.example/int/upload/login.php", Connector.READ_WRITE);
            c.setRequestMethod("POST");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
            c.setRequestProperty("Content-Length", new StringBuffer().append("").append(sendData.length).toString());

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            c_dos = c.openOutputStream();
            c_dos.write(sendData);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            c_dis = c.openDataInputStream();

            String type = c.getType();

            int length = (int)c.getLength();
            byte[] data = null;

            StringBuffer sbDataBuffer = null;

            if (length <= 0) {
                sbDataBuffer = new StringBuffer();

                int b = 0;
                while ((b = c_dis.read()) != -1) {
                    // Same 1000-character cap as in sendOrderAddress, with the rest of the stream
                    // still read and discarded.
                    if (sbDataBuffer.length() < 1000) {
                        sbDataBuffer.append((char)b);
                    }
                }

            }
            else
            {
                data = readData(c_dis, length);

                sbDataBuffer = new StringBuffer(new String(data));
            }

            String[] lines = splitLines(new String(sbDataBuffer));

            int rC = applyResponse(lines, 0);

            return rC;
        }
        finally
        {
            if (c_dis != null) c_dis.close();
            if (c_dos != null) c_dos.close();
            if (c != null) c.close();
        }
    }

    /**
     * Sends one local file to app.uploadUrl into the first directory of app.directories, cut into
     * 102400-byte packets that are each POSTed as a multipart request repeating the directory,
     * file name and type parts. pMode 0 marks an image, 1 a video and 2 a preview image. Returns
     * the first nonzero packet status, 0 when every packet succeeds, or -1 for an empty file; only
     * on 0 is the source deleted (when app.selectAll is set) and the cursor moved.
     */
    public int uploadFile(String pName, int pMode)
            throws Exception
    {
        // Every packet sent overwrites this, so -1 remains only when no packet goes out, which
        // happens for a zero-length file.
        int errorCode = -1;

        if (app.nextState == -1) {
            throw new Exception("Send process aborted");
        }

        String sourceFile = null;
        String fileName;
        // With no name given and settings[1] off, the picture at app.pictureIndex in
        // app.pictureFiles is sent; otherwise pName is used as the file URL.
        if ((pName == null) && (!PicUp.settings[1])) {
            sourceFile = app.pictureFiles[app.pictureIndex];
            fileName = app.fileName(sourceFile);
        }
        else
        {
            sourceFile = pName;
            fileName = app.fileName(pName);
        }

        // Opened outside the try, so a failure here propagates with nothing left to close.
        FileConnection fC = (FileConnection)Connector.open(sourceFile, Connector.READ_WRITE);

        InputStream fileStream = null;
        try
        {
            fileStream = fC.openInputStream();

            // fileSize returns a long; the int cast limits files to 2147483647 bytes.
            int length = (int)fC.fileSize();

            // This prefix is built once and sent at the start of every packet. DirId carries the
            // text after the first '=' of directories[0].dirId, and the MimeType part is left open
            // here for the switch below to complete.
            String uploadSessionText = new StringBuffer().append("--AaB03x\r\n").append("Content-disposition: form-data; name=\"DirId\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(app.directories[0].dirId.substring(app.directories[0].dirId.indexOf('=') + 1)).append("\r\n").append("--AaB03x").append("\r\n").append("Content-disposition: form-data; name=\"Filename\"").append("\r\n").append("Content-Type: text/plain; charset=utf-8").append("\r\n").append("\r\n").append(fileName).append("\r\n").append("--AaB03x").append("\r\n").append("Content-disposition: form-data; name=\"MimeType\"").append("\r\n").append("Content-Type: text/plain; charset=utf-8").append("\r\n").append("\r\n").toString();

            // A pMode other than 0, 1 or 2 adds neither a MIME value nor a Type part.
            switch (pMode)
            {
            case 0:
            case 2:
                uploadSessionText = new StringBuffer().append(uploadSessionText).append("image/jpg").append("\r\n").toString();
                break;
            case 1:
                uploadSessionText = new StringBuffer().append(uploadSessionText).append("video/3gp").append("\r\n").toString();
                break;
            }switch (pMode) {
            case 0:
                uploadSessionText = new StringBuffer().append(uploadSessionText).append("--AaB03x\r\n").append("Content-disposition: form-data; name=\"Type\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append("image").append("\r\n").toString();
                break;
            case 1:
                uploadSessionText = new StringBuffer().append(uploadSessionText).append("--AaB03x\r\n").append("Content-disposition: form-data; name=\"Type\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append("video").append("\r\n").toString();
                break;
            case 2:
                uploadSessionText = new StringBuffer().append(uploadSessionText).append("--AaB03x\r\n").append("Content-disposition: form-data; name=\"Type\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append("preview").append("\r\n").toString();
            }

            // Ends with an opening boundary line; the packet header that follows starts directly
            // with the PacketCount part's headers.
            uploadSessionText = new StringBuffer().append(uploadSessionText).append("--AaB03x\r\n").toString();

            byte[] uploadSessionData = uploadSessionText.getBytes();

            // The file is sent in packets of 100 KB, each in its own request
            int packets = (length + 102399) / 102400;

            // A 250000-byte file gives packets = (250000+102399)/102400 = 3 and lastPacketSize =
            // 250000 - 2*102400 = 45200. A file of exactly 204800 bytes gives 2 packets with a
            // full last packet of 102400, and an empty file gives 0 packets, so the loop below
            // never runs.
            int lastPacketSize = length - (packets - 1) * 102400;

            int p = 0;

            int i = 0;

            // Progress is reported in bytes of the file, from 0 up to length.
            app.setProgress(0, length);

            // i counts the file bytes the server has acknowledged; it grows only after a packet's
            // reply had status 0.
            while (i < length)
            {
                // A fresh connection is made for each packet, while fileStream stays open across
                // packets and carries on where the previous packet stopped.
                OutputStream c_dos = null;
                InputStream c_dis = null;
                HttpConnection c = null;

                // stepCounter on app is reset at the start of each packet.
                app.stepCounter = 0;

                try
                {
                    // p counts packets from 0, and the Data part's filename is fileName with p
                    // appended, so "a.jpg" in packet 1 becomes "a.jpg1".
                    String packetHeader = new StringBuffer().append("Content-disposition: form-data; name=\"PacketCount\"\r\n").append("Content-Type: text/plain; charset=utf-8\r\n").append("\r\n").append(packets).append("\r\n").append("--AaB03x").append("\r\n").append("Content-disposition: form-data; name=\"PacketNumber\"").append("\r\n").append("Content-Type: text/plain; charset=utf-8").append("\r\n").append("").append("\r\n").append(p).append("\r\n").append("--AaB03x").append("\r\n").append("Content-disposition: form-data; name=\"Data\"; filename=\"").append(fileName).append(p).append("\"").append("\r\n").toString();

                    switch (pMode)
                    {
                    case 0:
                    case 2:
                        packetHeader = new StringBuffer().append(packetHeader).append("Content-Type: image/jpg").append("\r\n").toString();
                        break;
                    case 1:
                        packetHeader = new StringBuffer().append(packetHeader).append("Content-Type: video/3gp").append("\r\n").toString();
                    }

                    // The blank line after the part headers marks where the raw file bytes begin.
                    packetHeader = new StringBuffer().append(packetHeader).append("Content-Transfer-Encoding: binary").append("\r\n\r\n").toString();
                    byte[] packetHeaderData = packetHeader.getBytes();
                    // The tail closes the Data part and then the whole body with the final
                    // boundary.
                    byte[] packetTailerData = "\r\n--AaB03x--".getBytes();
                    int totalRead = 0;

                    int dataSize = 0;

                    if (app.nextState == -1) {
                        throw new Exception("Send process aborted");
                    }

                    c = (HttpConnection)Connector.open(app.uploadUrl + "?" + app.sessionId, Connector.READ_WRITE);
                    c.setRequestMethod("POST");

                    String tempS = System.getProperty("microedition.platform");
                    c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);
                    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");

                    int tdataSize = uploadSessionData.length + packetHeaderData.length + packetTailerData.length;
                    // Content-Length must equal the exact number of bytes written: the session
                    // prefix, the packet header, the tail, and 102400 payload bytes, or
                    // lastPacketSize for the final packet.
                    dataSize = tdataSize + (p + 1 == packets ? lastPacketSize : 102400);
                    c.setRequestProperty("Content-Length", new StringBuffer().append("").append(dataSize).toString());

                    c_dos = c.openOutputStream();

                    // This abort check comes after the output stream is opened but before anything
                    // is written.
                    if (app.nextState == -1) {
                        throw new Exception("Send process aborted");
                    }
                    c_dos.write(uploadSessionData);
                    c_dos.write(packetHeaderData);

                    // This packet's payload size, the same value that went into Content-Length.
                    int maxRead = p + 1 == packets ? lastPacketSize : 102400;

                    // Whole chunkBuffer blocks are read; since 102400 is ten times 10240, ten full
                    // reads end exactly at a full packet, and the last packet stops once totalRead
                    // reaches lastPacketSize.
                    while (totalRead < maxRead) {
                        int actualRead = fileStream.read(chunkBuffer, 0, chunkBuffer.length);
                        totalRead += actualRead;
                        c_dos.write(chunkBuffer, 0, actualRead);
                        // Progress moves while the payload is sent, offset by the bytes of the
                        // packets already acknowledged.
                        app.setProgress(i + totalRead, length);
                    }

                    c_dos.write(packetTailerData);

                    System.gc();

                    if (app.nextState == -1) {
                        throw new Exception("Send process aborted");
                    }
                    // Opening the input stream finishes the request and fetches this packet's
                    // reply.
                    c_dis = c.openInputStream();

                    String type = c.getType();

                    int cLength = (int)c.getLength();

                    int b = 0;

                    StringBuffer sbDataBuffer = null;

                    if (cLength <= 0) {
                        sbDataBuffer = new StringBuffer();

                        while ((b = c_dis.read()) != -1) {
                            // Same 1000-character cap on an unsized reply as in login.
                            if (sbDataBuffer.length() < 1000) {
                                sbDataBuffer.append((char)b);
                            }
                        }

                    }
                    else
                    {
                        byte[] data = readData(c_dis, cLength);

                        sbDataBuffer = new StringBuffer(new String(data));
                    }

                    String[] lines = splitLines(sbDataBuffer.toString());

                    // Status of this packet; id 1 parses nothing beyond the code.
                    errorCode = applyResponse(lines, 1);

                    if (errorCode != 0)
                    {
                        // A nonzero status ends the upload at once: later packets are not sent,
                        // both finally blocks close their resources, and the source file is not
                        // deleted.
                        return errorCode;
                    }

                    // i moves forward only here, after a 0 status, so the progress bar settles on
                    // the acknowledged total.
                    i += totalRead;

                    app.setProgress(i, length);

                    p++;
                }
                finally {
                    if (c_dis != null) c_dis.close();
                    if (c_dos != null) c_dos.close();
                    if (c != null) c.close();
                }
            }
        }
        finally
        {
            // The file connection and its stream are released however the packet loop ended.
            if (fC != null) fC.close();
            if (fileStream != null) fileStream.close();
        }

        // The actions after upload run only when every packet reported 0.
        if (errorCode == 0) {
            // With app.selectAll the uploaded source file is deleted; any exception while deleting
            // is swallowed, so the upload still counts as successful.
            if (app.selectAll) {
                try {
                    FileConnection delConn = (FileConnection)Connector.open(sourceFile);
                    if (delConn.exists()) {
                        delConn.delete();
                    }
                    delConn.close();
                }
                catch (Exception localException1) {
                }
            }
            // With settings[1] on, the next file is picked through app.fileIndex; otherwise the
            // picture cursor moves back, but only when pictureIndex is above 0.
            if (PicUp.settings[1])
                app.fileIndex += 1;
            else if (app.pictureIndex > 0) {
                // After send and delete the cursor steps back one slot, onto a picture still there
                if (app.selectAll) {
                    app.thumbSlot--;
                }
                app.moveThumbBack();
            }
        }
        return errorCode;
    }

    /**
     * Deletes the current picture on the server by GET on app.deleteItemUrl with its contentId,
     * while app.busy is true. The reply goes through id 5, which may replace the session id;
     * app.pictureEntries itself is left unchanged here.
     */
    public int deleteItem() throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        // busy is set before the try and cleared in the finally, so it returns to false after an
        // abort or error as well.
        app.busy = true;
        int rC;
        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            String pIDText = null;

            // A null slot at app.currentPicture, such as a trailing slot left by a short directory
            // reply, is reported with its own message instead of a NullPointerException.
            if (app.pictureEntries[app.currentPicture] != null) {
                pIDText = app.pictureEntries[app.currentPicture].contentId;
            } else {
                throw new Exception("No content definition for requested item");
            }

            c = (HttpConnection)Connector.open(app.deleteItemUrl + "?" + app.sessionId + "&" + pIDText, Connector.READ);

            c.setRequestMethod("GET"); 
            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            c_dis = c.openInputStream();

            // Read to the end: available() may be short of the whole reply
            byte[] data = readData(c_dis, Integer.MAX_VALUE);

            // The reply text is decoded with the platform default encoding.
            String response = new String(data, 0, data.length);

            String[] lines = splitLines(response);

            rC = applyResponse(lines, 5);
        }
        finally
        {
            app.busy = false;
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
        return rC;
    }

    /**
     * Loads the current picture at screen size: loadPictureData with original false.
     */
    public int loadPicture(int newType) throws Exception
    {
        return loadPictureData(newType, false);
    }

    /**
     * Fetches the current picture's content into imageData. newType 0 asks getItemUrl for a
     * picture, at original resolution when original is true and 176x132 otherwise; 1 and 2 ask
     * getItemVideoUrl for the video or its preview. Returns 0 when data arrived, or the status
     * code when the server answered with text.
     */
    public int loadPictureData(int newType, boolean original) throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        app.busy = true;
        int result;
        try
        {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            String pIDText = app.pictureEntries[app.currentPicture].contentId;

            if (newType == 0) {
                String connText = null;
                if (original) {
                    connText = new StringBuffer().append(app.getItemUrl).append("?").append(app.sessionId).append("&").append(pIDText).append("&").append("Resolution=original").toString();
                }
                else
                {
                    connText = new StringBuffer().append(app.getItemUrl).append("?").append(app.sessionId).append("&").append(pIDText).append("&").append("Resolution=").append(176).append("x").append(132).toString();
                }

                // Opened without a mode, which Connector treats as READ_WRITE, unlike the READ
                // mode of the video branch.
                c = (HttpConnection)Connector.open(connText);
            }
            else {
                // A newType other than 1 or 2 keeps the empty text, so the URL ends in "Type=".
                String pPSize = "";
                switch (newType) {
                case 1:
                    pPSize = "video";
                    break;
                case 2:
                    pPSize = "preview";
                }

                c = (HttpConnection)Connector.open(new StringBuffer().append(app.getItemVideoUrl).append("?").append(app.sessionId).append("&").append(pIDText).append("&").append("Type=").append(pPSize).toString(), Connector.READ);
            }

            c.setRequestMethod("GET");

            String tempS = System.getProperty("microedition.platform");
            c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }
            c_dis = c.openInputStream();

            String type = c.getType();

            // Anything other than picture or video data is a status response
            if ((type.compareTo("image/jpg") != 0) && (type.compareTo("video/3gp") != 0))
            {
                // Read to the end: available() may be short of the whole reply
                byte[] data = readData(c_dis, Integer.MAX_VALUE);

                String response = new String(data);

                String[] lines = splitLines(response);

                // A text reply is read as a status through id 4, which parses nothing, so its code
                // becomes the result and imageData keeps its earlier content.
                result = applyResponse(lines, 4);
            }
            else
            {
                // The body is read 512 bytes at a time, with imageData used as a 513-byte scratch
                // block, and gathered in byteStream; afterwards imageData is replaced by the
                // complete body.
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                imageData = new byte[513];

                int actual = 0;
                actual = c_dis.read(imageData, 0, 512);
                while (true)
                {
                    byteStream.write(imageData, 0, actual);

                    actual = c_dis.read(imageData, 0, 512);

                    // A read that returns 0 or -1 ends the loop.
                    if (actual <= 0) break;
                }
                imageData = byteStream.toByteArray();
                imageLength = imageData.length;
                result = 0;
            }
        }
        finally
        {
            // busy is cleared on every path, as in deleteItem.
            app.busy = false;
            if (c_dis != null) c_dis.close();
            if (c != null) c.close();
        }
        return result;
    }

    /**
     * Fills app.thumbnails for page app.pageNumber with up to 15 small images, putting entry
     * pageNumber*15+i in slot i, each by its own GET at 35x26. A failure on one slot puts an error
     * image there and moves on to the next slot. Slots past the page's entries are cleared to null
     * with thumbPictures set to -1, and the method returns 0 whenever it completes.
     */
    public int loadThumbnails()  throws Exception
    {
        HttpConnection c = null;
        InputStream c_dis = null;

        // This abort check lies outside the per-slot try, so it reaches the caller; the check
        // inside the loop is caught and turns that slot into the error image.
        if (app.nextState == -1) {
            throw new Exception("Send process aborted");
        }

        int i = 0;
        // The loop stops at 15 or at the entries left on this page: with 31 entries and pageNumber
        // 2, only 31-30 = 1 slot is loaded.
        while ((i < 15) && (
                (i < app.pictureEntries.length - app.pageNumber * 15)))
        {
            try
            {
                // thumbPictures[i] records which entry slot i shows; it is set only after an image
                // has been decoded.
                if ((app.thumbPictures.length >= i) || (app.thumbPictures[i] != app.pageNumber * 15 + i))
                {
                    String pIDText = null;

                    if (app.pictureEntries[app.pageNumber * 15 + i] != null) {
                        pIDText = app.pictureEntries[(app.pageNumber * 15 + i)].contentId;
                    }

                    if (pIDText == null) {
                        throw new Exception("Cannot get Id for requested item");
                    }
                    // The item is requested at 35x26 through the same getItemUrl used for full
                    // pictures.
                    c = (HttpConnection)Connector.open(new StringBuffer().append(app.getItemUrl).append("?").append(app.sessionId).append("&").append(pIDText).append("&").append("Resolution=").append(35).append("x").append(26).toString(), Connector.READ);

                    c.setRequestMethod("GET");

                    String tempS = System.getProperty("microedition.platform");
                    c.setRequestProperty("User-Agent", "www.appmaker.example. Picture upload application, running on " + tempS);

                    if (app.nextState == -1) {
                        throw new Exception("Send process aborted");
                    }

                    c_dis = c.openInputStream();

                    String type = c.getType();

                    // Unlike loadPictureData, both image/jpg and image/jpeg count as image data
                    // here.
                    if ((type.compareTo("image/jpg") != 0) && (type.compareTo("image/jpeg") != 0))
                    {
                        // A reply with more than 300 bytes already available is not read as a
                        // status; the exception sends this slot to the error image in the catch
                        // below.
                        if (c_dis.available() > 300) {
                            throw new Exception("Not a response string");
                        }
                        // Read to the end: available() may be short of the whole reply
                        byte[] data = readData(c_dis, Integer.MAX_VALUE);

                        String response = new String(data);

                        String[] lines = splitLines(response);

                        // The status is parsed through id 4 so that a nonzero code can set
                        // app.errorText; the code itself is not used, and the slot shows the error
                        // image.
                        applyResponse(lines, 4);
                        app.thumbnails[i] = Image.createImage("/error.png");
                    }
                    else
                    {
                        // Image.createImage decodes directly from the stream, and the entry index
                        // is recorded only after decoding succeeds.
                        app.thumbnails[i] = Image.createImage(c_dis);
                        app.thumbPictures[i] = (app.pageNumber * 15 + i);
                    }

                    // With at most 15 slots, progress runs from 80 to 94 as i counts up.
                    if (i >= 20)
                        app.setProgress(100, 100);
                    else {
                        app.setProgress(80 + i, 100);
                    }
                }
            }
            catch (Exception e) 
            {
                // Any failure for this slot lands here, including the abort check inside the loop;
                // thumbPictures[i] is left unchanged.
                app.thumbnails[i] = Image.createImage("/images/error.png");
            }
            finally
            {
                // c and c_dis keep their last values from slot to slot; each slot's connection is
                // closed in this finally.
                if (c_dis != null) c_dis.close();
                if (c != null) c.close();
            }
            i++;
        }
        // Clears the remaining slots so a short last page shows nothing left over from an earlier
        // page; thumbPictures must be at least as long as thumbnails.
        while (i < app.thumbnails.length) {
            app.thumbnails[i] = null;
            app.thumbPictures[i] = -1;
            i++;
        }
        return 0;
    }
}
