/*
 * Drives an application that shows phone pictures in a thumbnail grid or a list, previews and
 * uploads them, and browses, downloads, deletes and orders pictures held on a server through
 * PictureClient. Screens come from a packed descriptor table. Commands and list picks become
 * action codes that handleAction turns into showScreen calls, and showScreen runs leaveScreen to
 * save the old screen's input before setupScreen builds the new one. Slow work runs as numbered
 * steps: setupScreen sets nextState and starts the canvas thread, and each tick calls updateState
 * to run one step for the current screen. The steps, key handling and paintScreen share nextState,
 * busy, the two lock flags, progress and the thumbnail page.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.pim.Contact;
import com.siemens.mp.pim.ContactList;
import com.siemens.mp.pim.PIM;
import com.siemens.mp.pim.PIMException;
import com.siemens.mp.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Listens both for screen commands and for the commands attached to single cart items. Screen
 * commands go through handleAction, while item commands call showScreen directly.
 */
public class PicUp
extends MIDlet
implements CommandListener, ItemCommandListener {
    /**
     * Id of the screen on show, -1 until startApp shows the first one. buildScreen, updateState,
     * onKeyReleased, paintScreen and leaveScreen all switch on it. It is changed by showScreen,
     * and directly by the redirects in setupScreen, which rebuild the display at once.
     */
    public int currentScreen;
    private List list;
    private Form form;
    /**
     * Ten value slots shared between screens. leaveScreen copies form text into the slot each
     * field was built from, and buildScreen reads that slot back as the field's initial text. The
     * product form stores the product name in slot 0 and the quantity in slot 1, slot 2 holds a
     * file name, and slots 3 to 9 receive contact data on screen 55.
     */
    public String[] fieldValues;
    /**
     * One entry per text field of the form being built. It packs the field's form index in the low
     * 8 bits and its fieldValues slot above bit 8, which leaveScreen uses to write the typed text
     * back.
     */
    private Vector fieldIndices;
    /**
     * Action code for each entry of the current list, in list order, so commandAction can map the
     * selected index to a code.
     */
    private Vector listItemCodes;
    /**
     * Remembered selection for each implicit list, one packed Integer per screen, as written by
     * putListPosition.
     */
    private Vector listPositions;
    /**
     * Screens to return to. Forward moves with the 0x400 flag push the current screen, and a BACK
     * command with code 0 pops it.
     */
    private Vector historyStack;
    /**
     * Descriptor of the last canvas, form or list built by buildScreen. Its low 4 bits tell
     * leaveScreen whether form fields need saving or a list position needs storing, and bits 4 to
     * 7 hold the list type.
     */
    private int screenFlags;
    /**
     * Three persisted flags read from record 1. Index 0 turns the backlight on. Index 1 selects
     * the file-list path (screen 16, several files per send) instead of the thumbnail grid of
     * screen 9.
     */
    public static boolean[] settings;
    /**
     * Request URLs for the server calls, all empty here. No method in this class reads or sets
     * them.
     */
    public String uploadUrl = "";
    public String dirListUrl = "";
    public String dirContentsUrl = "";
    public String getItemUrl = "";
    public String getItemVideoUrl = "";
    public String deleteItemUrl = "";
    public String addCartUrl = "";
    public String showCartUrl = "";
    public String updateCartUrl = "";
    public String removeCartItemUrl = "";
    public String getProductInfosUrl = "";
    public String getOrderStatusUrl = "";
    public String getAddressUrl = "";
    public String sendOrderAddressUrl = "";
    public String getCountryListUrl = "";
    /**
     * Graphics handed to paintScreen by every repaintScreen call in this class. No code here
     * assigns it.
     */
    public Graphics graphics;
    /**
     * Logo drawn by screens 6 to 8. leaveScreen drops it when those screens are left.
     */
    private Image logoImage;
    /**
     * Splash loaded once at start. Screen 8 moves it into logoImage and clears this field, so it
     * can be shown only once.
     */
    private Image splashImage;
    /**
     * Images of the thumbnail page on show, 15 slots laid out as 3 columns by 5 rows. A null slot
     * marks the end of a short page, and the cursor movers use that to detect the page edge.
     */
    public Image[] thumbnails;
    /**
     * Preview rotated into a 132 by 176 image. It is filled from a phone file on screen 12 or from
     * downloaded data on screen 13.
     */
    public Image previewImage;
    /**
     * Placeholder shown while thumbnails load and when a preview cannot be read.
     */
    private Image errorImage;
    /**
     * Path of the phone file last decoded into previewImage, so the preview step can skip decoding
     * the same file again.
     */
    private String loadedPath = "";
    /**
     * File path each thumbnail slot was loaded from, or "" when the slot is empty. loadThumbnails
     * compares these with the page's files to decide whether to reload.
     */
    private String[] thumbnailPaths;
    /**
     * Full file URLs of the images found in the phone's picture folder on drives 0 and 4, in
     * listing order. List screens and grid slots both index into it.
     */
    public String[] pictureFiles;
    /**
     * Files chosen for sending, describing or deleting. In list mode these are the ticked list
     * entries; otherwise this holds a single file.
     */
    public String[] selectedFiles;
    /**
     * Ticks of list screen 16, kept across visits and reapplied only while the list keeps the same
     * length.
     */
    public boolean[] listSelection;
    public boolean selectAll;
    /**
     * Index into selectedFiles of the file being uploaded in list mode. It is reset to 0 at the
     * start of a send and when screen 11 is left.
     */
    public int fileIndex;
    private boolean needsClear = false;
    /**
     * Cursor slot 0 to 14 on the phone grid. Key handlers push it past the page edges first, and
     * the move helpers then wrap it to another page.
     */
    int thumbSlot;
    /**
     * Index into pictureFiles of the picture under the phone cursor, kept equal to thumbSlot +
     * pageIndex * 15. For example, slot 4 on page 2 gives 34.
     */
    public int pictureIndex;
    /**
     * Current page of the phone grid. lastPage is (pictureFiles.length - 1) / 15, so 31 files give
     * pages 0 to 2.
     */
    private int pageIndex;
    private int lastPage;
    /**
     * Cursor slot on the server thumbnail grid of screen 10.
     */
    private int cursorIndex;
    /**
     * Index into pictureEntries of the server picture under the cursor, equal to cursorIndex +
     * pageNumber * 15.
     */
    public int currentPicture;
    /**
     * Server picture whose download is held in previewImage, or -1 when none is held. It lets
     * screen 13 skip a second download.
     */
    private int previewedPicture;
    /**
     * Server page asked for. shownPage is the page whose thumbnails are loaded, and its start
     * value of -1 forces the first load.
     */
    public int pageNumber;
    private int shownPage;
    /**
     * Last server page index. The cursor wraps to page 0 after it.
     */
    public int pageCount;
    /**
     * Index into cartEntries of the cart item chosen on screen 45, or -1 when the item was not
     * found.
     */
    public int cartItemIndex;
    /**
     * Whether the last server grid move went forward. After a backward page change, the step
     * machine puts the cursor on the page's last thumbnail.
     */
    private boolean forwardNav;
    /**
     * Picture number for each thumbnail slot, -1 when empty, reset together with the slots.
     */
    public int[] thumbPictures;
    /**
     * Set to 0 on each screen setup and transfer, and to -1 when a server sequence finishes.
     */
    public int stepCounter;
    /**
     * Tick count and on/off phase for the blinking cursor thumbnail.
     */
    private int blinkTicks;
    private boolean blinkOn;
    /**
     * Text shown while no wrapped text is set, fetched from string 58.
     */
    private String loadingText;
    /**
     * Locale whose language file is loaded, falling back to "en-us".
     */
    public String locale;
    /**
     * True while a step sequence runs. Cursor keys are then ignored, and paintScreen shows loading
     * text and progress instead of content.
     */
    public boolean busy;
    /**
     * Next step for the current screen's step handler. -2 opens the error screen, -1 reports a
     * cancel and 0 is idle; other values are steps of a particular screen.
     */
    public int nextState;
    public String sessionId;
    public DirInfo[] directories;
    public DirContent[] pictureEntries;
    public PriceInfo[] productEntries;
    public CartContent[] cartEntries;
    public String cartTitle;
    public String[] formValues;
    /**
     * Status text broken into lines by wrapText, drawn centred in place of the screen's content
     * when not null. lineCount holds its number of lines.
     */
    public String wrappedText;
    public int lineCount;
    /**
     * Detail text for error screen 15, usually an exception message. It is cleared when error
     * screen 14 is left.
     */
    public String errorText;
    /**
     * Result of the last PictureClient call, 0 for success. errorCode holds the number of the
     * request that failed, and appendScreenText picks a message from both.
     */
    public int resultCode;
    public int errorCode;
    /**
     * Makes the next server grid visit fetch its page even if it is already loaded. It is set when
     * the error screen is left.
     */
    public boolean forceReload;
    /**
     * Progress bar position and total. The bar is drawn only while busy and only when the total is
     * at least 1.
     */
    public int progressValue;
    public int progressMax;
    /**
     * Set while a canvas step thread is running. refreshScreen and screen 9 start a thread only
     * when both flags are clear.
     */
    public boolean actionLocked;
    public boolean drawLocked;
    /**
     * Performs every server request. Its imageData holds the last downloaded picture.
     */
    private PictureClient transferClient;
    /**
     * Whether the phone grid's current page is fully loaded. setupScreen clears the slots on entry
     * to screen 9 when this is false, and on entry to screen 10 when it is true.
     */
    private boolean thumbsLoaded = false;
    /**
     * Set when previewImage was last filled from a phone file, so screen 13 downloads again even
     * if the picture index matches.
     */
    private boolean previewReady = false;
    /**
     * List index of the contact picked on screen 54. Screen 55 counts it down to -1 while walking
     * to that contact.
     */
    public int contactIndex = -1;
    public String[] countryKeys;
    /**
     * Country names shown in the address form's popup. The chosen name is stored, not its index.
     */
    public String[] countryNames;
    // Screen layout table: pairs of (element descriptor, owning screen id with flags)
    private int[] commandTable = new int[]{1, 0, -16777195, 0, 50397299, 1024, 33620755, 1024, 513, 1, -16776683, 1, 50397299, 1025, 33620755, 1025, 1298, 4, -16726379, 1028, -16760315, 1028, -16777211, 1028, -16694123, 1028, -16759835, 4, 18738, 5, 16842867, 1029, 66323, 1029, -16776651, 5, -16776619, 5, 17938, 3, 16842867, 1027, -16530875, 3, -16612571, 1027, 385, 17, 50593907, 1041, 67107, 17, 385, 20, 50479219, 1044, 67107, 20, 385, 21, 50528371, 1045, 67107, 21, 1330, 16, 16826483, 1040, 33784275, 16, 67273811, 16, 100844067, 16, 134300035, 16, 167839267, 16, 201459251, 16, 235323715, 16, 321, 30, -16777115, 30, 17040035, 1054, 33703603, 30, 321, 31, -16777115, 31, 16925347, 1055, 33703603, 31, 321, 32, -16777115, 32, 16974499, 1056, 33703603, 32, 0, 4105, 0, 4108, 0, 4109, 0, 4106, 0, 4107, 0, 4114, 0, 4138, 0, 4137, 0, 4140, 0, 4143, 0, 4145, 0, 4146, 0, 4148, 0, 4153, 321, 33, -16777115, 33, 33851059, 1057, 16941731, 1057, 321, 34, -16777115, 34, 33851059, 1058, 16990883, 1058, 49152112, 1030, 49152128, 1031, 49152064, 1032, 417, 14, 33800579, 2062, 16842867, 1038, 426374, 15, 1073, 19, 4096660, 2067, 16990323, 1043, 33768499, 19, 17170, 56, -16579515, 56, -16006283, 56, 50544755, 1080, 49, 43, 17318003, 43, 34226963, 1067, 145, 45, 16941171, 1069, 623731, 45, 817, 51, -16777115, 51, 17646243, 1075, 820915, 1075, 177, 46, 17514611, 1070, 770835, 1070, 1009, 48, -16777115, 48, 17515171, 1072, 607923, 48, 369, 53, 17514611, 1077, 672883, 53, 884899, 1077, 1298, 54, 17645683, 1078, 81, 55, 17662067, 1079, 17515283, 55};
    /**
     * Bytes of the loaded language file after its 2-byte length header. getLocalizedString reads
     * every screen text from it.
     */
    public static byte[] languageData;
    /**
     * Displayable that owns the running screen. commandAction ignores commands from any other one,
     * and the step handlers add commands to it and repaint it.
     */
    public Displayable currentDisplay;
    /**
     * Last thumbnail loader started. loadThumbnails waits for it to end before starting another.
     */
    Thread loaderThread;

    public String fileName(String string) {
        String path;
        if (string != null) {
            path = PicUp.stripFileUrl(string);
            int slash = path.lastIndexOf('/');
            int n = slash >= 0 ? slash + 1 : 0;
            return path.substring(n);
        }
        return null;
    }

    public static String toFileUrl(String string) {
        if (string == null) {
            return null;
        }
        String string2 = string.replace('\\', '/');
        if (!string2.startsWith("file:///")) {
            string2 = new StringBuffer().append("file:///").append(string2).toString();
        }
        return string2;
    }

    public static String stripFileUrl(String string) {
        String string2;
        if (string == null) {
            return null;
        }
        if (string.startsWith("file:///")) {
            string2 = string.substring("file:///".length());
        } else {
            string2 = string;
        }
        string2 = string2.replace('\\', '/');
        return string2;
    }

    /**
     * Any failure to open or query the file is reported as false.
     */
    public static boolean fileExists(String string) {
        boolean bl = false;
        try {
            FileConnection fileConnection = (FileConnection)Connector.open(string);
            bl = fileConnection.exists();
            fileConnection.close();
        }
        catch (Exception exception) {
        }
        return bl;
    }

    /**
     * Returns null when the file is missing or cannot be read. With bl true the picture is scaled
     * to n by n2 while loading; otherwise it is loaded at its own size. The result passes through
     * Image.createImage, which yields an immutable image.
     */
    public static Image loadPreview(String string, boolean bl, int n, int n2) {
        Image image;
        if (!PicUp.fileExists(PicUp.toFileUrl(string))) {
            return null;
        }
        // The existence check used the URL form, while the loader is given the path without the
        // prefix.
        string = PicUp.stripFileUrl(string);
        try {
            if (bl) {
                image = com.siemens.mp.lcdui.Image.createImageFromFile(string, n, n2);
            } else {
                image = com.siemens.mp.lcdui.Image.createImageFromFile(string, false);
            }
            return Image.createImage(image);
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Loads the language and error image, starts the tick thread, reads the saved flags and
     * prepares the thumbnail slots. The first screen is shown later by startApp.
     */
    public PicUp() {
        try {
            this.errorImage = Image.createImage("/images/error.png");
        }
        catch (Exception exception) {
        }
        System.out.println("Compiled on 05/17/05 14:48:58");
        // The phone locale picks the language file. When neither it nor "en-us" loads, the
        // application ends at once, because no screen text could be read.
        this.locale = System.getProperty("microedition.locale");
        this.loadLanguage(this.locale);
        if (languageData == null) {
            this.locale = "en-us";
            this.loadLanguage(this.locale);
            if (languageData == null) {
                this.destroyApp(true);
            }
        }
        // The tick thread starts before the screens are set up. updateState and onKeyReleased are
        // synchronized so ticks and key presses never run at the same time.
        new TickThread(this).start();
        this.currentScreen = -1;
        this.historyStack = new Vector();
        this.listPositions = new Vector();
        this.fieldValues = new String[10];
        try {
            this.splashImage = Image.createImage("/images/splash.png");
        }
        catch (Exception exception) {
        }
        // Reads three flags from record 1. A missing store yields the defaults set by
        // loadSelection.
        settings = this.loadSelection(1, 3);
        if (settings != null && settings[0] && settings[0]) {
            Light.setLightOn();
        }
        // Every slot starts empty with path "", so loadThumbnails can compare paths without null
        // checks.
        this.thumbnails = new Image[15];
        this.thumbPictures = new int[15];
        this.thumbnailPaths = new String[15];
        int n = 0;
        while (n < 15) {
            this.thumbPictures[n] = -1;
            this.thumbnailPaths[n] = "";
            ++n;
        }
        this.initFields();
    }

    /**
     * Resets navigation, locks and form data. shownPage starts at -1 so the first visit to the
     * server grid always loads its page.
     */
    private void initFields() {
        this.actionLocked = false;
        this.drawLocked = false;
        this.forwardNav = true;
        this.blinkOn = true;
        this.selectAll = false;
        this.thumbSlot = 0;
        this.cursorIndex = 0;
        this.pageIndex = 0;
        this.shownPage = -1;
        this.previewedPicture = -1;
        this.lastPage = 0;
        this.pageCount = 0;
        this.pageNumber = 0;
        this.loadingText = PicUp.getString(58);
        this.busy = false;
        this.transferClient = new PictureClient(this);
        this.stepCounter = 0;
        // Seven address values for screen 53, in the form's field order, all starting empty.
        this.formValues = new String[7];
        int n = 0;
        while (n < this.formValues.length) {
            this.formValues[n] = "";
            ++n;
        }
    }

    /**
     * Shows the first screen only on the first start. After a pause currentScreen is already set,
     * so the screen on show is kept.
     */
    protected void startApp() {
        new StringBuffer().append(this.getAppProperty("MIDlet-Vendor")).append(this.getAppProperty("MIDlet-Name")).toString().hashCode();
        if (this.currentScreen == -1) {
            this.showScreen(6);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Ends the application at once, whatever bl says.
     */
    protected void destroyApp(boolean bl) {
        this.notifyDestroyed();
    }

    /**
     * Commands arriving from a displayable that is no longer current are dropped, so a late press
     * on a replaced screen cannot act on the new one.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable != this.currentDisplay) {
            return;
        }
        if (command == List.SELECT_COMMAND) {
            // A list pick maps the selected index through listItemCodes to the action code stored
            // for that entry.
            int n = (Integer)this.listItemCodes.elementAt(this.list.getSelectedIndex());
            this.handleAction(n & 0x3FFF, false);
        } else {
            // The action code travels in the command priority. Only the low 14 bits are used, and
            // a BACK-type command is flagged so handleAction can treat it as "go back".
            this.handleAction(command.getPriority() & 0x3FFF, command.getCommandType() == Command.BACK);
        }
    }

    /**
     * Searches linearly for the entry whose bits above bit 8 equal screen, and returns -1 when
     * there is none.
     */
    private int findListPosition(int screen) {
        int index = 0;
        while (index < this.listPositions.size()) {
            if ((Integer)this.listPositions.elementAt(index) >>> 8 == screen) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Entries pack the screen id above bit 8 and a value in the low 8 bits. A screen has at most
     * one entry, and storing again replaces it. Values above 255 are cut to their low 8 bits by
     * getListPosition.
     */
    private void putListPosition(int screen, int position) {
        position |= screen << 8;
        int index = this.findListPosition(screen);
        if (index == -1) {
            this.listPositions.addElement(new Integer(position));
        } else {
            this.listPositions.setElementAt(new Integer(position), index);
        }
    }

    /**
     * Returns 0 for a screen never stored. Screen 3 stored with index 5 is 3 << 8 | 5 = 773, and
     * 773 & 0xFF gives back 5.
     */
    private int getListPosition(int screen) {
        int index = this.findListPosition(screen);
        if (index == -1) {
            return 0;
        }
        return (Integer)this.listPositions.elementAt(index) & 0xFF;
    }

    /**
     * Called before a forward move, so a later BACK with code 0 returns to this screen.
     */
    public void pushHistory(int n) {
        this.historyStack.addElement(new Integer(n));
    }

    /**
     * Removes and returns the newest entry. Vector.lastElement throws when the stack is empty.
     */
    private int popHistory() {
        int n = (Integer)this.historyStack.lastElement();
        this.historyStack.removeElementAt(this.historyStack.size() - 1);
        return n;
    }

    /**
     * leaveScreen runs while currentScreen still names the old screen, because it saves that
     * screen's fields, ticks and list position before setupScreen builds the new one.
     */
    public void showScreen(int n) {
        this.leaveScreen();
        this.currentScreen = n;
        this.setupScreen();
    }

    /**
     * Applies every pair whose second word has n in its low 10 bits, in table order. A screen's
     * canvas, form, list or alert must therefore come before its commands, fields and entries,
     * which attach to the displayable already made. The low 4 bits of the first word pick the kind
     * of entry. The last displayable created is returned, or null when n has no entries.
     */
    private Displayable buildScreen(int n) {
        int n2 = 0;
        Displayable displayable = null;
        while (n2 < this.commandTable.length) {
            // n3 is the entry descriptor. n4 holds the owning screen in its low 10 bits, flags in
            // 0x3C00 and, for text fields, a fieldValues slot from bit 10 up.
            int n3 = this.commandTable[n2];
            int n4 = this.commandTable[n2 + 1];
            if (n == (n4 & 0x3FF)) {
                switch (n3 & 0xF) {
                    case 0: {
                        // The canvas gets the bits from 14 up and a code joining the owning flags
                        // with bits 4 to 13. The descriptor is kept so leaveScreen knows there is
                        // no form or list to save.
                        displayable = new RenderCanvas(this, n3 >>> 14, n4 & 0x3C00 | n3 >> 4 & 0x3FF);
                        displayable.setCommandListener(this);
                        this.screenFlags = n3;
                        break;
                    }
                    case 1: {
                        // Bits 4 to 13 give the form title's string id. fieldIndices restarts
                        // empty for the fields that follow.
                        this.form = new Form(PicUp.getString(n3 >> 4 & 0x3FF));
                        displayable = this.form;
                        displayable.setCommandListener(this);
                        this.fieldIndices = new Vector();
                        this.screenFlags = n3;
                        break;
                    }
                    case 2: {
                        int n5 = 0;
                        // Bits 4 to 7 select the List type. 1 gives IMPLICIT, 2 gives EXCLUSIVE,
                        // 3 gives MULTIPLE, and any other value gives 0.
                        switch (n3 >> 4 & 0xF) {
                            case 1: {
                                n5 = List.IMPLICIT;
                                break;
                            }
                            case 2: {
                                n5 = List.EXCLUSIVE;
                                break;
                            }
                            case 3: {
                                n5 = List.MULTIPLE;
                                break;
                            }
                        }
                        // Bits 8 to 17 give the list title. listItemCodes restarts so that its
                        // indices match the new list.
                        this.list = new List(PicUp.getString(n3 >> 8 & 0x3FF), n5);
                        this.listItemCodes = new Vector();
                        displayable = this.list;
                        displayable.setCommandListener(this);
                        this.screenFlags = n3;
                        break;
                    }
                    case 3: {
                        String string2;
                        // On a canvas the label is fetched with bl true, which is the only way
                        // string 7 yields text. Other screens get "" for string 7.
                        if (displayable instanceof RenderCanvas) {
                            string2 = PicUp.getLocalizedString(n3 >> 4 & 0x3FF, true);
                        }
                        else {
                            string2 = PicUp.getString(n3 >> 4 & 0x3FF);
                        }
                        // Bit 24 makes this a BACK command, otherwise a SCREEN command. The
                        // priority field carries the action code: the target from bits 14 to 23,
                        // the flags from 0x3C00, and the top bits shifted to bit 13.
                        // commandAction keeps only the low 14 bits.
                        displayable.addCommand(new com.siemens.mp.lcdui.Command(string2, (n3 >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN, n3 >>> 25 << 13 | n4 & 0x3C00 | n3 >> 14 & 0x3FF, Resource.getCenterKeyIcon(1)));
                        break;
                    }
                    case 4: {
                        int n6 = 0;
                        // The top 10 bits pick the TextField constraint. 1 gives EMAILADDR, 2
                        // NUMERIC, 3 PASSWORD, 4 PHONENUMBER and 5 URL. Any other value leaves
                        // ANY (0).
                        switch (n3 >>> 22) {
                            case 1: {
                                n6 = TextField.EMAILADDR;
                                break;
                            }
                            case 2: {
                                n6 = TextField.NUMERIC;
                                break;
                            }
                            case 3: {
                                n6 = TextField.PASSWORD;
                                break;
                            }
                            case 4: {
                                n6 = TextField.PHONENUMBER;
                                break;
                            }
                            case 5: {
                                n6 = TextField.URL;
                                break;
                            }
                        }
                        // Records this field's form index with the fieldValues slot n4 >>> 10, so
                        // leaveScreen can store the typed text back. The slot's current value
                        // becomes the initial text, and bits 14 to 21 give the maximum length.
                        this.fieldIndices.addElement(new Integer(this.form.size() | n4 >>> 10 << 8));
                        TextField textField = new TextField(PicUp.getString(n3 >> 4 & 0x3FF), this.fieldValues[n4 >>> 10], n3 >> 14 & 0xFF, n6);
                        this.form.append(textField);
                        break;
                    }
                    case 5: {
                        // An entry of kind 5 is plain text on a form. On a list it becomes an
                        // entry whose action code joins bits 14 to 23 with the owning flags. The
                        // form is checked first.
                        if (this.form != null) {
                            this.form.append(PicUp.getString(n3 >> 4 & 0x3FF));
                            break;
                        }
                        if (this.list != null) {
                            this.list.append(PicUp.getString(n3 >> 4 & 0x3FF), null);
                            this.listItemCodes.addElement(new Integer(n3 >> 14 & 0x3FF | n4 & 0x3C00));
                        }
                        break;
                    }
                    case 6: {
                        // Screen 0 gets a fixed version text, and screen 15 gets the last error
                        // text, or string 45 when there is none. Any other alert shows the string
                        // whose id is in bits 14 to 23.
                        Alert alert = new Alert(PicUp.getString(n3 >> 4 & 0x3FF));
                        if (n == 0) {
                            alert.setString(new StringBuffer().append(PicUp.getString(1)).append("\n").append("00.04").append(" ").append("LG92").toString());
                        } else if (n == 15) {
                            if (this.errorText != null) {
                                alert.setString(this.errorText);
                            } else {
                                alert.setString(PicUp.getString(45));
                            }
                        } else {
                            alert.setString(PicUp.getString(n3 >> 14 & 0x3FF));
                        }
                        // The top byte is a timeout in units of 50 ms. A value of 20 gives 1000
                        // ms, and 0 gives FOREVER, so the alert stays until dismissed.
                        int n7 = (n3 >>> 24) * 50;
                        alert.setTimeout(n7 == 0 ? Alert.FOREVER : n7);
                        displayable = alert;
                        break;
                    }
                }
            }
            n2 += 2;
        }
        // For implicit lists this restores the index remembered by putListPosition when the screen
        // was left. The index is clamped to the last entry. An empty list gives -1, and the
        // resulting exception is ignored.
        if (displayable instanceof List && (this.screenFlags >> 4 & 0xF) == 1) {
            int n8 = this.getListPosition(n);
            if (n8 >= this.list.size()) {
                n8 = this.list.size() - 1;
            }
            try {
                this.list.setSelectedIndex(n8, true);
            }
            catch (Exception exception) {
            }
        }
        return displayable;
    }

    /**
     * Shows a screen without running leaveScreen or changing currentScreen, so the screen
     * underneath keeps its state. handleAction uses it for codes with the 0x400 flag clear and the
     * 0x800 flag set.
     */
    private void displayScreen(int n) {
        Display.getDisplay(this).setCurrent(this.buildScreen(n));
    }

    /**
     * Adds the error message for screen 14. errorCode is the number of the request that failed and
     * resultCode the status it returned. Most requests have their own text for resultCode 2, a few
     * other pairs have theirs, and every other case gets string 97.
     */
    private void appendScreenText(Displayable displayable) {
        switch (this.errorCode) {
            // Request 1 is the login in runTransfer and in the download steps.
            case 1: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(40));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            // Request 2 is the upload, where resultCode 3 has its own text as well.
            case 2: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(100));
                    break;
                }
                if (this.resultCode == 3) {
                    ((Form)displayable).append(PicUp.getString(101));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            case 3: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(25));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            case 4: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(14));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            // Request 5 loads thumbnails. The download step handlers also set errorCode 5 after a
            // failed picture fetch, and resultCode 10 then shows string 65.
            case 5: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(66));
                    break;
                }
                if (this.resultCode == 10) {
                    ((Form)displayable).append(PicUp.getString(65));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            // Gives one message whatever resultCode is.
            case 6: {
                ((Form)displayable).append(PicUp.getString(95));
                break;
            }
            case 7: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(19));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            case 8: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(2));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            case 9: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(88));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            case 13: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(31));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            case 16: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(66));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            case 18: {
                if (this.resultCode == 2) {
                    ((Form)displayable).append(PicUp.getString(72));
                    break;
                }
                ((Form)displayable).append(PicUp.getString(97));
                break;
            }
            default: {
                ((Form)displayable).append(PicUp.getString(97));
            }
        }
    }

    /**
     * Builds the new screen and fills in its content in a first switch. A second switch sets the
     * first step and starts the canvas thread for screens that work in steps. When a screen has
     * nothing to show it is swapped for another, and an alert explaining why is shown above it.
     */
    private void setupScreen() {
        Displayable displayable = this.buildScreen(this.currentScreen);
        // The screen's threads draw through currentDisplay, so it is set before they start.
        this.currentDisplay = displayable;
        Alert alert = null;
        // Each screen starts its step count from 0.
        this.stepCounter = 0;
        switch (this.currentScreen) {
            case 0: {
                ((Form)displayable).delete(0);
                // Replaces the three-character token %1% with the MIDlet-Version property. Three
                // deleteCharAt calls at the same index remove the token one character at a time
                // before the insert.
                StringBuffer stringBuffer = new StringBuffer(PicUp.getString(1));
                int n = stringBuffer.toString().indexOf("%1%");
                if (n != -1) {
                    stringBuffer.deleteCharAt(n);
                    stringBuffer.deleteCharAt(n);
                    stringBuffer.deleteCharAt(n);
                    stringBuffer.insert(n, this.getAppProperty("MIDlet-Version"));
                }
                // %2% is replaced in the same way with the fixed text built below.
                int n2 = stringBuffer.toString().indexOf("%2%");
                if (n2 != -1) {
                    stringBuffer.deleteCharAt(n2);
                    stringBuffer.deleteCharAt(n2);
                    stringBuffer.deleteCharAt(n2);
                    stringBuffer.insert(n2, new StringBuffer().append("20").append("05").append(" - ").append("05").append(" - ").append("17").toString());
                }
                ((Form)displayable).append(stringBuffer.toString());
                break;
            }
            case 3: {
                // Locks are freed on return to the menu, so a later screen can start its thread.
                this.actionLocked = false;
                this.drawLocked = false;
                this.clearThumbnails();
                break;
            }
            case 4: {
                this.actionLocked = false;
                this.drawLocked = false;
                break;
            }
            case 5: {
                // Ticks the settings list from the saved flags, which leaveScreen reads back.
                this.list.setSelectedFlags(settings);
                break;
            }
            case 6: {
                try {
                    // Each logo screen loads its image and draws it once here. A missing image is
                    // ignored and leaves logoImage null.
                    this.logoImage = Image.createImage("/images/hglogo.png");
                }
                catch (Exception exception) {}
                this.repaintScreen(this.graphics);
                break;
            }
            case 7: {
                try {
                    this.logoImage = Image.createImage("/images/siemens/logo.png");
                }
                catch (Exception exception) {}
                this.repaintScreen(this.graphics);
                break;
            }
            case 8: {
                try {
                    // The splash image moves to logoImage and is released from splashImage.
                    this.logoImage = this.splashImage;
                    this.splashImage = null;
                }
                catch (Exception exception) {}
                this.repaintScreen(this.graphics);
                break;
            }
            case 14: {
                this.nextState = 0;
                this.appendScreenText(displayable);
                break;
            }
            case 17: 
            case 20: 
            case 21: {
                // In list mode, every selected file's name is listed along with the sum of their
                // sizes. A file that fails to open ends the sum early, but the text gathered so
                // far is still shown.
                if (settings[1]) {
                    try {
                        StringBuffer stringBuffer = new StringBuffer();
                        int n = 0;
                        FileConnection fileConnection = null;
                        try {
                            try {
                                for (int i = 0; i < this.selectedFiles.length; ++i) {
                                    stringBuffer.append(this.fileName(this.selectedFiles[i]));
                                    stringBuffer.append('\n');
                                    fileConnection = (FileConnection)Connector.open(this.selectedFiles[i], Connector.READ);
                                    n = (int)(n + fileConnection.fileSize());
                                    fileConnection.close();
                                }
                            }
                            finally {
                                if (fileConnection != null) {
                                    fileConnection.close();
                                }
                            }
                        }
                        catch (Exception exception) {
                        }
                        this.form.append(new StringBuffer().append(PicUp.getString(41)).append("\n").append(stringBuffer.toString()).append("\n").append(PicUp.getString(90)).append(" ").append(n).append(" ").append(PicUp.getString(8)).toString());
                        break;
                    }
                    catch (Exception exception) {
                        break;
                    }
                }
                // Without list mode, the single file at pictureIndex is described. A failure to
                // open it adds nothing to the form.
                FileConnection fileConnection = null;
                try {
                    String string2 = this.pictureFiles[this.pictureIndex];
                    try {
                        fileConnection = (FileConnection)Connector.open(string2);
                        this.form.append(new StringBuffer().append(PicUp.getString(41)).append("\n").append(this.fileName(string2)).append("\n").append(PicUp.getString(90)).append(" ").append(fileConnection.fileSize()).append(" ").append(PicUp.getString(8)).toString());
                    }
                    catch (Exception exception) {
                    }
                    break;
                }
                finally {
                    try {
                        fileConnection.close();
                    }
                    catch (Exception exception) {}
                }
            }
            case 43: {
                this.actionLocked = false;
                this.drawLocked = false;
                // The product form shows the thumbnail under the server cursor, the product
                // options with their prices, and a quantity defaulting to 1. leaveScreen later
                // stores the product name in fieldValues[0] and the quantity in fieldValues[1].
                this.form.append(this.thumbnails[this.cursorIndex]);
                ChoiceGroup choiceGroup = new ChoiceGroup(PicUp.getString(61), Choice.EXCLUSIVE);
                int n = 0;
                while (n < this.productEntries.length) {
                    choiceGroup.append(new StringBuffer().append(this.productEntries[n].productName).append("(").append(this.productEntries[n].priceText).append(")").toString(), null);
                    ++n;
                }
                this.form.append(choiceGroup);
                TextField textField = new TextField(PicUp.getString(4), "1", 4, TextField.NUMERIC);
                this.form.append(textField);
                break;
            }
            case 45: {
                this.actionLocked = false;
                this.drawLocked = false;
                // The header string is form item 0 and cart entry k becomes item k + 1, which
                // findItemIndex relies on. Each entry carries commands with codes 36 and 40,
                // handled by commandAction(Command, Item).
                this.form.append(new StringBuffer().append(PicUp.getString(96)).append(" ").append(this.cartTitle).toString());
                int n = 0;
                while (n < this.cartEntries.length) {
                    StringItem item = new StringItem(null, new StringBuffer().append(PicUp.getString(61)).append(" ").append(this.cartEntries[n].productName).append("\n").append(PicUp.getString(4)).append(" ").append(this.cartEntries[n].count).append("\n").append(PicUp.getString(15)).append(" ").append(this.cartEntries[n].price).toString());
                    item.addCommand(new Command(PicUp.getString(10), Command.ITEM, 36));
                    item.addCommand(new Command(PicUp.getString(63), Command.ITEM, 40));
                    item.setItemCommandListener(this);
                    this.form.append(item);
                    ++n;
                }
                break;
            }
            case 46: {
                this.actionLocked = false;
                this.drawLocked = false;
                int n = 0;
                // Finds the picture whose content id (the text after '=') equals the chosen cart
                // entry's id. The thumbnails hold only the shown page, so the picture's slot there
                // is shown. If none matches, or the picture is on another page, no image is added.
                while (n < this.pictureEntries.length && this.pictureEntries[n].contentId.substring(this.pictureEntries[n].contentId.indexOf('=') + 1).trim().compareTo(this.cartEntries[this.cartItemIndex].cartItemId) != 0) {
                    ++n;
                }
                // Turns the picture index into a slot of the loaded page. A match at index 17 on
                // page 1 gives 17 - 15 = 2.
                n = n < this.pictureEntries.length ? n - this.pageNumber * 15 : -1;
                if (n >= 0 && n < this.thumbnails.length) {
                    this.form.append(this.thumbnails[n]);
                }
                ChoiceGroup choiceGroup = new ChoiceGroup(PicUp.getString(61), Choice.EXCLUSIVE);
                int n2 = 0;
                while (n2 < this.productEntries.length) {
                    choiceGroup.append(new StringBuffer().append(this.productEntries[n2].productName).append("(").append(this.productEntries[n2].priceText).append(")").toString(), null);
                    ++n2;
                }
                // Quantity text shown when no cart entry applies.
                String string4 = "1";
                // Starts from the cart entry's option and quantity when cartItemIndex is a valid
                // entry. Otherwise the first option and a quantity of "1" are shown.
                if (this.cartEntries != null && this.cartItemIndex >= 0 && this.cartItemIndex < this.cartEntries.length && this.cartEntries[this.cartItemIndex] != null) {
                    n2 = 0;
                    while (n2 < choiceGroup.size()) {
                        if (n2 < this.productEntries.length && this.productEntries[n2] != null && this.productEntries[n2].productName.compareTo(this.cartEntries[this.cartItemIndex].productName) == 0) {
                            choiceGroup.setSelectedIndex(n2, true);
                            break;
                        }
                        ++n2;
                    }
                    string4 = this.cartEntries[this.cartItemIndex].count;
                }
                this.form.append(choiceGroup);
                TextField textField = new TextField(PicUp.getString(4), string4, 4, TextField.NUMERIC);
                this.form.append(textField);
                break;
            }
            case 53: {
                this.actionLocked = false;
                this.drawLocked = false;
                // Fields are appended in formValues order, so form index n shows formValues[n].
                // handleAction case 41 reads them back by the same indices.
                int n = 0;
                while (n < this.formValues.length) {
                    Item item = null;
                    switch (n) {
                        case 0: {
                            item = new TextField(PicUp.getString(41), this.formValues[n], 100, TextField.NON_PREDICTIVE);
                            break;
                        }
                        case 1: {
                            item = new TextField(PicUp.getString(94), this.formValues[n], 100, TextField.NON_PREDICTIVE);
                            break;
                        }
                        case 2: {
                            item = new TextField(PicUp.getString(92), this.formValues[n], 100, TextField.NON_PREDICTIVE);
                            break;
                        }
                        case 3: {
                            item = new TextField(PicUp.getString(13), this.formValues[n], 100, TextField.NON_PREDICTIVE);
                            break;
                        }
                        case 4: {
                            // Field 4 takes digits only, while the other text fields turn off
                            // predictive input.
                            item = new TextField(PicUp.getString(59), this.formValues[n], 100, TextField.NUMERIC);
                            break;
                        }
                        case 5: {
                            item = new TextField(PicUp.getString(12), this.formValues[n], 100, TextField.NON_PREDICTIVE);
                            break;
                        }
                        case 6: {
                            // The last field is a popup ChoiceGroup over countryNames.
                            // handleAction case 41 reads it back by form index 6, so the field
                            // order here must not change.
                            item = new ChoiceGroup(PicUp.getString(16), Choice.POPUP, this.countryNames, null);
                            break;
                        }
                    }
                    this.form.append(item);
                    ++n;
                }
                break;
            }
            case 54: {
                int count = 0;
                try {
                    // The same list is enumerated here and on screen 55, so a list index maps to a
                    // contact by its position.
                    ContactList contactList = (ContactList)PIM.getInstance().openPIMList(1, 3);
                    Enumeration enumeration = contactList.items();
                    while (enumeration.hasMoreElements()) {
                        ++count;
                        Contact contact = (Contact)enumeration.nextElement();
                        // Support for field 106 is asked of the list, not of each contact, so
                        // either every contact gets an entry or none does. This keeps the list
                        // index equal to the enumeration position.
                        if (contactList.isSupportedField(106)) {
                            String[] stringArray = contact.getStringArray(106, 0);
                            StringBuffer stringBuffer = new StringBuffer();
                            // Elements 0 and 1 are joined as "e0, e1", and the comma appears only
                            // when both are present.
                            if (stringArray[0] != null) {
                                stringBuffer.append(stringArray[0]);
                                if (stringArray[1] != null) {
                                    stringBuffer.append(", ");
                                }
                            }
                            if (stringArray[1] != null) {
                                stringBuffer.append(stringArray[1]);
                            }
                            this.list.append(new String(stringBuffer), null);
                            // Each entry carries action 44, which stores the picked index and
                            // opens screen 55.
                            this.listItemCodes.addElement(new Integer(44));
                        }
                    }
                    break;
                }
                catch (PIMException pIMException) {
                    break;
                }
                catch (Exception exception) {
                    break;
                }
            }
            case 55: {
                // contactIndex is -1 after an earlier visit has used it, so the form is then left
                // without contact text.
                if (this.contactIndex < 0) break;
                // Clears the contact slots so values from an earlier contact cannot remain. Slots
                // 6 and 9 are not filled below and stay empty.
                this.fieldValues[3] = "";
                this.fieldValues[4] = "";
                this.fieldValues[5] = "";
                this.fieldValues[6] = "";
                this.fieldValues[7] = "";
                this.fieldValues[8] = "";
                this.fieldValues[9] = "";
                try {
                    String[] stringArray;
                    String string13;
                    String string14;
                    ContactList contactList = (ContactList)PIM.getInstance().openPIMList(1, 3);
                    Enumeration enumeration = contactList.items();
                    Contact contact = null;
                    // Reads one contact more than the count of decrements needed to reach -1.
                    // Index 2 reads three contacts, stops at the third, and leaves contactIndex at
                    // -1.
                    while (enumeration.hasMoreElements() && this.contactIndex >= 0) {
                        --this.contactIndex;
                        contact = (Contact)enumeration.nextElement();
                    }
                    StringBuffer stringBuffer2 = new StringBuffer();
                    if (contactList.isSupportedField(106)) {
                        stringArray = contact.getStringArray(106, 0);
                        string13 = stringArray[0];
                        string14 = stringArray[1];
                        // Element 1 goes to slot 3 and element 0 to slot 4, while the summary
                        // shows them in the order 0, 1.
                        this.fieldValues[3] = string14;
                        this.fieldValues[4] = string13;
                        if (string13 != null) {
                            stringBuffer2.append(string13);
                            if (string14 != null) {
                                stringBuffer2.append(", ");
                            }
                        }
                        if (string14 != null) {
                            stringBuffer2.append(string14);
                        }
                        stringBuffer2.append("\n");
                    }
                    if (contactList.isSupportedField(100)) {
                        // Elements 2, 5 and 3 of field 100 go to slots 5, 7 and 8. The summary
                        // shows element 2 on one line and elements 5 and 3 on the next.
                        stringArray = contact.getStringArray(100, 0);
                        String string15 = stringArray[2];
                        String string16 = stringArray[5];
                        String string17 = stringArray[3];
                        this.fieldValues[5] = string15;
                        this.fieldValues[7] = string16;
                        this.fieldValues[8] = string17;
                        if (string15 != null) {
                            stringBuffer2.append(string15);
                        }
                        stringBuffer2.append("\n");
                        if (string16 != null) {
                            stringBuffer2.append(new StringBuffer().append(string16).append(" ").toString());
                        }
                        if (string17 != null) {
                            stringBuffer2.append(string17);
                        }
                    }
                    // One text item summarises the contact. handleAction case 45 then copies slots
                    // 3 to 9 into the address form.
                    this.form.append(new String(stringBuffer2));
                    break;
                }
                catch (PIMException pIMException) {
                    break;
                }
                catch (Exception exception) {
                    break;
                }
            }
        }
        switch (this.currentScreen) {
            // The phone grid keeps an already loaded page, reloads the file list and starts its
            // steps at 17. The thread is started only when no thread holds the locks.
            case 9: {
                if (!this.thumbsLoaded) {
                    this.clearThumbnails();
                }
                this.loadPictureList();
                if (this.pictureFiles != null && this.pictureFiles.length > 0) {
                    this.nextState = 17;
                    if (!this.actionLocked && !this.drawLocked) {
                        this.actionLocked = true;
                        this.drawLocked = true;
                        ((RenderCanvas)displayable).startThread();
                    }
                    break;
                }
                // With no pictures, the grid is replaced by screen 3 and an info alert.
                // currentScreen is set directly because leaveScreen already ran for the old
                // screen.
                alert = new Alert(PicUp.getString(5), PicUp.getString(43), null, AlertType.INFO);
                this.currentScreen = 3;
                displayable = this.buildScreen(this.currentScreen);
                break;
            }
            case 10: {
                // Thumbnails loaded for the phone grid are dropped, because the server grid uses
                // the same slots.
                if (this.thumbsLoaded) {
                    this.clearThumbnails();
                }
                // These priorities are action codes for handleAction. 3 opens the preview, 6 shows
                // details, 7 opens screen 33, 32 and 35 open screens 42 and 44, and the BACK
                // command with 20 returns to screen 3.
                displayable.addCommand(new Command(PicUp.getString(29), Command.SCREEN, 3));
                displayable.addCommand(new Command(PicUp.getString(24), Command.SCREEN, 6));
                displayable.addCommand(new Command(PicUp.getString(18), Command.SCREEN, 7));
                displayable.addCommand(new Command(PicUp.getString(3), Command.SCREEN, 32));
                displayable.addCommand(new Command(PicUp.getString(87), Command.SCREEN, 35));
                String string18 = "";
                if (displayable instanceof RenderCanvas) {
                    string18 = PicUp.getLocalizedString(7, true);
                }
                displayable.addCommand(new Command(string18, Command.BACK, 20));
                // The step is set before the thread starts, so it never runs a step left over
                // from an earlier screen.
                this.nextState = 11;
                this.refreshScreen(displayable);
                break;
            }
            case 11: {
                // Sending starts when files are selected, or when not in list mode, where the
                // picture under the cursor is sent. Otherwise list 16 is shown, with an alert, so
                // files can be ticked.
                if (this.selectedFiles != null && this.selectedFiles.length > 0 || !settings[1]) {
                    this.actionLocked = true;
                    this.drawLocked = true;
                    ((RenderCanvas)displayable).startThread();
                    this.nextState = 1;
                    break;
                }
                alert = new Alert(PicUp.getString(5), PicUp.getString(47), null, AlertType.INFO);
                this.currentScreen = 16;
                displayable = this.buildScreen(this.currentScreen);
                // Fills the new list here, as case 16 below would, because this redirect skips
                // that case.
                int n = 0;
                while (n < this.pictureFiles.length) {
                    ((List)displayable).append(this.fileName(this.pictureFiles[n]), null);
                    this.listItemCodes.addElement(new Integer(5));
                    ++n;
                }
                break;
            }
            case 12: {
                this.loadPictureList();
                // A preview needs files. With none, menu screen 3 is shown with an alert.
                if (this.pictureFiles == null || this.pictureFiles.length <= 0) {
                    alert = new Alert(PicUp.getString(5), PicUp.getString(43), null, AlertType.INFO);
                    this.currentScreen = 3;
                    displayable = this.buildScreen(this.currentScreen);
                    break;
                }
                // Starts the preview steps at 20. These show loading text, decode the picture and
                // then add the commands.
                this.actionLocked = true;
                this.drawLocked = true;
                this.nextState = 20;
                ((RenderCanvas)displayable).startThread();
                break;
            }
            case 13: {
                // The server preview starts at step 14, which skips the download when the picture
                // is already held.
                this.nextState = 14;
                this.actionLocked = true;
                this.drawLocked = true;
                String string12 = "";
                if (displayable instanceof RenderCanvas) {
                    string12 = PicUp.getLocalizedString(7, true);
                }
                displayable.addCommand(new Command(PicUp.getString(24), Command.SCREEN, 6));
                // Codes for handleAction: 6 shows details, 28 opens screen 34, 46 opens screen 56,
                // 32 and 35 open screens 42 and 44, and the BACK command with 22 returns to the
                // server grid.
                displayable.addCommand(new Command(PicUp.getString(18), Command.SCREEN, 28));
                displayable.addCommand(new Command(PicUp.getString(67), Command.SCREEN, 46));
                displayable.addCommand(new Command(PicUp.getString(3), Command.SCREEN, 32));
                displayable.addCommand(new Command(PicUp.getString(87), Command.SCREEN, 35));
                displayable.addCommand(new Command(string12, Command.BACK, 22));
                ((RenderCanvas)displayable).startThread();
                break;
            }
            case 16: {
                this.loadPictureList();
                if (this.pictureFiles == null || this.pictureFiles.length <= 0) {
                    alert = new Alert(PicUp.getString(5), PicUp.getString(43), null, AlertType.INFO);
                    this.currentScreen = 3;
                    displayable = this.buildScreen(this.currentScreen);
                    break;
                }
                // Entries follow pictureFiles order, which getSelectedItems relies on to map ticks
                // back to files. Each entry carries action 5.
                int n = 0;
                while (n < this.pictureFiles.length) {
                    ((List)displayable).append(this.fileName(this.pictureFiles[n]), null);
                    this.listItemCodes.addElement(new Integer(5));
                    ++n;
                }
                // Saved ticks are restored only when their count matches the new list, so a
                // changed folder does not receive ticks meant for other files.
                if (this.listSelection == null) break;
                if (this.listSelection.length != this.list.size()) break;
                ((List)displayable).setSelectedFlags(this.listSelection);
                break;
            }
            case 18: {
                this.actionLocked = true;
                this.drawLocked = true;
                this.nextState = 23;
                ((RenderCanvas)displayable).startThread();
                break;
            }
            // Each shop screen marks itself busy and names its first step. refreshScreen then
            // starts the thread unless one already holds the locks.
            case 41: {
                this.busy = true;
                this.nextState = 32;
                this.refreshScreen(displayable);
                break;
            }
            case 42: {
                this.busy = true;
                this.nextState = 36;
                this.refreshScreen(displayable);
                break;
            }
            case 44: {
                this.busy = true;
                this.nextState = 39;
                this.refreshScreen(displayable);
                break;
            }
            case 47: {
                this.busy = true;
                this.nextState = 42;
                this.refreshScreen(displayable);
                break;
            }
            case 49: {
                this.busy = true;
                this.nextState = 45;
                this.refreshScreen(displayable);
                break;
            }
            case 50: {
                this.busy = true;
                this.nextState = 48;
                this.refreshScreen(displayable);
                break;
            }
            case 52: {
                this.busy = true;
                this.nextState = 51;
                this.refreshScreen(displayable);
                break;
            }
            case 57: {
                this.busy = true;
                this.nextState = 54;
                this.refreshScreen(displayable);
                break;
            }
        }
        // buildScreen returns null for a screen without table entries, which leaves the display as
        // it was.
        if (displayable != null) {
            this.currentDisplay = displayable;
            // Both go through the queued setCurrent, so a switch queued before this (such as the
            // return from a command menu) cannot land after the alert.
            Display.getDisplay(this).setCurrent(this.currentDisplay);
            if (alert != null) {
                Display.getDisplay(this).setCurrent(alert);
            }
        }
    }

    /**
     * Saves what the old screen holds and frees its resources, first by screen id and then by the
     * kind of the last built displayable. It must run before currentScreen changes.
     */
    private void leaveScreen() {
        switch (this.currentScreen) {
            case 5: {
                // The ticks are stored to record 1, and the backlight follows flag 0 at once.
                this.list.getSelectedFlags(settings);
                this.saveSelection(settings, 1);
                if (settings[0]) {
                    if (!settings[0]) break;
                    Light.setLightOn();
                    break;
                }
                Light.setLightOff();
                break;
            }
            case 9: {
                // Leaving the phone grid frees the locks and hides the progress bar, so the next
                // step screen can start its thread.
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.progressValue = 0;
                this.progressMax = 0;
                break;
            }
            case 6: 
            case 7: 
            case 8: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.logoImage = null;
                break;
            }
            case 10: 
            case 12: 
            case 13: 
            case 50: 
            case 52: 
            case 41: 
            case 42: 
            case 44: 
            case 47: 
            case 49: {
                // The same release applies when leaving any of these step screens.
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.progressValue = 0;
                this.progressMax = 0;
                break;
            }
            case 11: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                // Leaving the send screen also drops the chosen files, so the next send starts
                // from a fresh selection.
                this.selectAll = false;
                this.selectedFiles = null;
                this.fileIndex = 0;
                this.progressValue = 0;
                this.progressMax = 0;
                break;
            }
            case 14: {
                // Leaving the error screen clears the error and sets forceReload, so the server
                // grid fetches its page again.
                this.errorText = null;
                this.resultCode = 0;
                this.errorCode = 0;
                this.forceReload = true;
                break;
            }
            case 18: {
                // After a server deletion, the grid returns to page 0, slot 0, with no page
                // loaded.
                this.clearThumbnails();
                this.forwardNav = true;
                this.cursorIndex = 0;
                this.currentPicture = 0;
                this.pageNumber = 0;
                break;
            }
            case 16: {
                // Keeps the ticks and chosen files of list 16 for the next visit and for the
                // actions that follow.
                this.listSelection = null;
                this.listSelection = new boolean[this.list.size()];
                this.list.getSelectedFlags(this.listSelection);
                this.selectedFiles = this.getSelectedItems(this.list);
                break;
            }
            case 43: 
            case 46: {
                // The product forms store the quantity in fieldValues[1] and the chosen product's
                // name in fieldValues[0].
                if (this.form == null) break;
                int n = 0;
                while (n < this.form.size()) {
                    Item item = this.form.get(n);
                    if (item instanceof TextField) {
                        this.fieldValues[1] = ((TextField)item).getString();
                    } else if (item instanceof ChoiceGroup) {
                        ChoiceGroup choiceGroup = (ChoiceGroup)item;
                        int n2 = choiceGroup.getSelectedIndex();
                        this.fieldValues[0] = this.productEntries[n2].productName;
                    }
                    ++n;
                }
            }
        }
        // Then, by the last built kind, a form's text fields are written to their fieldValues
        // slots. For an implicit list, the selection is stored under this screen. In both cases
        // the form or list is dropped afterwards.
        switch (this.screenFlags & 0xF) {
            case 1: {
                int n = 0;
                while (n < this.fieldIndices.size()) {
                    int n3 = (Integer)this.fieldIndices.elementAt(n);
                    // n3 & 0xFF is the form index and n3 >> 8 the slot, as packed in buildScreen.
                    this.fieldValues[n3 >> 8] = ((TextField)this.form.get(n3 & 0xFF)).getString();
                    ++n;
                }
                this.fieldIndices = null;
                this.form = null;
                break;
            }
            case 2: {
                if ((this.screenFlags >> 4 & 0xF) == 1) {
                    this.putListPosition(this.currentScreen, this.list.getSelectedIndex());
                }
                this.list = null;
                this.listItemCodes = null;
            }
        }
    }

    /**
     * Handles the edit (36) and remove (40) commands on cart items, opening screen 46 or 48 after
     * findItemIndex has set cartItemIndex.
     */
    public void commandAction(Command command, Item item) {
        switch (command.getPriority() & 0x3FFF & 0x3FF) {
            case 36: {
                this.findItemIndex(item);
                this.showScreen(46);
                break;
            }
            case 40: {
                this.findItemIndex(item);
                this.showScreen(48);
            }
        }
    }

    /**
     * With the 0x400 flag, the current screen is pushed and the low 10 bits give the screen to
     * show, so 0x400 | 5 = 1029 opens screen 5 with a way back. With 0x800, that screen is shown
     * on top without leaving the current one. A BACK command with code 0 returns to the last
     * pushed screen, and any other code is a numbered action below.
     */
    public void handleAction(int n, boolean bl) {
        StringBuffer stringBuffer;
        if ((n & 0x400) != 0) {
            this.pushHistory(this.currentScreen);
            this.showScreen(n & 0x3FF);
            return;
        }
        if ((n & 0x800) != 0) {
            this.displayScreen(n & 0x3FF);
            return;
        }
        if (bl && n == 0) {
            this.putListPosition(this.currentScreen, 0);
            // Clears the list-type bits, so the leaveScreen inside showScreen does not overwrite
            // the 0 just stored with the current selection.
            this.screenFlags &= 0xFFFFFF0F;
            this.showScreen(this.popHistory());
            return;
        }
        switch (n & 0x3FF) {
            case 1: {
                this.destroyApp(true);
                break;
            }
            case 5: {
                // From list 16, only a non-empty selection opens screen 17. The phone grid opens
                // screen 20, and other screens open 21.
                if (this.currentScreen == 16) {
                    this.selectedFiles = this.getSelectedItems((List)this.currentDisplay);
                    if (this.selectedFiles == null || this.selectedFiles.length <= 0) break;
                    this.showScreen(17);
                    break;
                }
                if (this.currentScreen == 9) {
                    this.showScreen(20);
                    break;
                }
                this.showScreen(21);
                break;
            }
            // Marks that every file is to be sent, then falls into case 4.
            case 8: {
                this.selectAll = true;
            }
            case 4: {
                // From list 16 the ticked files are sent; elsewhere the picture at pictureIndex is
                // sent.
                if (this.currentScreen == 16) {
                    this.selectedFiles = this.getSelectedItems((List)this.currentDisplay);
                } else {
                    this.selectedFiles = new String[1];
                    this.selectedFiles[0] = this.pictureFiles[this.pictureIndex];
                }
                this.showScreen(11);
                break;
            }
            case 2: {
                this.showScreen(12);
                break;
            }
            case 3: {
                this.showScreen(13);
                break;
            }
            case 9: {
                FileConnection fileConnection;
                // In list mode, each selected file is deleted, failures are skipped, and the list
                // is shown again.
                if (settings[1]) {
                    fileConnection = null;
                    try {
                        for (int i = 0; i < this.selectedFiles.length; ++i) {
                            String string = this.selectedFiles[i];
                            try {
                                fileConnection = (FileConnection)Connector.open(string, Connector.READ_WRITE);
                                fileConnection.delete();
                                fileConnection.close();
                            }
                            catch (Exception exception) {}
                        }
                    }
                    finally {
                        if (fileConnection != null) {
                            try {
                                fileConnection.close();
                            }
                            catch (Exception exception) {
                            }
                        }
                    }
                    this.showScreen(16);
                    break;
                }
                // Otherwise only selectedFiles[0] is deleted, and the phone grid's slots are
                // cleared so its page is loaded again.
                this.actionLocked = false;
                this.drawLocked = false;
                fileConnection = null;
                try {
                    String string = this.selectedFiles[0];
                    try {
                        fileConnection = (FileConnection)Connector.open(string, Connector.WRITE);
                        fileConnection.delete();
                    }
                    catch (Exception exception) {}
                }
                finally {
                    try {
                        if (fileConnection != null) {
                            fileConnection.close();
                        }
                    }
                    catch (Exception exception) {
                    }
                    this.clearThumbnails();
                }
                // Steps the cursor back one slot so it stays on a picture that still exists after
                // the deletion. The grid is not shown here, so the slot and page are worked out
                // from the picture index rather than by loading the page.
                if (this.pictureIndex > 0) {
                    // Index 16 becomes 15, which is slot 15 % 15 = 0 on page 15 / 15 = 1.
                    --this.pictureIndex;
                    this.thumbSlot = this.pictureIndex % 15;
                    this.pageIndex = this.pictureIndex / 15;
                }
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception) {
                }
                this.showScreen(9);
                break;
            }
            case 7: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.showScreen(33);
                break;
            }
            case 6: {
                // Name and size arrive as "key=value", and only the text after '=' is shown.
                String string = this.pictureEntries[this.currentPicture].contentName;
                String string2 = this.pictureEntries[this.currentPicture].contentSize;
                this.showAlert(PicUp.getString(24), new StringBuffer().append(PicUp.getString(41)).append(" ").append(string.substring(string.indexOf('=') + 1)).append("\n").append(PicUp.getString(90)).append(" ").append(string2.substring(string2.indexOf('=') + 1)).append(" ").append(PicUp.getString(8)).toString());
                break;
            }
            case 10: {
                this.listSelection = new boolean[this.list.size()];
                int n2 = 0;
                while (n2 < this.listSelection.length) {
                    this.listSelection[n2] = true;
                    ++n2;
                }
                this.list.setSelectedFlags(this.listSelection);
                break;
            }
            case 11: {
                this.listSelection = new boolean[this.list.size()];
                this.list.getSelectedFlags(this.listSelection);
                int n3 = 0;
                while (n3 < this.listSelection.length) {
                    this.listSelection[n3] = !this.listSelection[n3];
                    ++n3;
                }
                this.list.setSelectedFlags(this.listSelection);
                break;
            }
            case 12: {
                // Content names are read as "key=value". Only the text after the first '=' is
                // used.
                this.fieldValues[2] = this.pictureEntries[this.currentPicture].contentName.substring(this.pictureEntries[this.currentPicture].contentName.indexOf('=') + 1);
                // Keeps the name up to its first '.' and appends ".jpg", so "holiday.png" becomes
                // "holiday.jpg". Screen 19 then shows it.
                stringBuffer = new StringBuffer(this.fieldValues[2].substring(0, this.fieldValues[2].indexOf('.')));
                stringBuffer.append(".jpg");
                this.fieldValues[2] = new String(stringBuffer);
                this.showScreen(19);
                break;
            }
            case 13: {
                // Saves the downloaded picture under the name typed into the form's first field,
                // in the pictures folder on drive 0.
                String string = ((TextField)this.form.get(0)).getString();
                int n6 = 0;
                FileConnection fileConnection = null;
                boolean bl3 = false;
                boolean writeFailed = false;
                try {
                    String string2 = new StringBuffer().append("file:///").append("0").append(System.getProperty("com.siemens.mp.systemfolder.pictures").substring(1)).toString();
                    try {
                        fileConnection = (FileConnection)Connector.open(string2, Connector.READ);
                        // Reads the free space first, then whether a file of that name exists. If
                        // either step fails, the values stay 0 and false.
                        n6 = (int)fileConnection.availableSize();
                        fileConnection.close();
                        fileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append("0").append(System.getProperty("com.siemens.mp.systemfolder.pictures").substring(1)).append("/").append(string).toString(), Connector.READ);
                        bl3 = fileConnection.exists();
                        fileConnection.close();
                    }
                    catch (Exception exception) {}
                }
                finally {
                    if (fileConnection != null) {
                        try {
                            fileConnection.close();
                        }
                        catch (Exception exception) {
                        }
                    }
                }
                // The free space must exceed the data size, so 5000 free bytes for 5000 bytes of
                // data are refused.
                if (n6 <= this.transferClient.imageData.length) {
                    this.showAlert(PicUp.getString(5), PicUp.getString(46));
                    break;
                }
                if (bl3) {
                    // An existing file is never overwritten. An alert is shown instead.
                    this.showAlert(PicUp.getString(5), PicUp.getString(28));
                    break;
                }
                OutputStream outputStream = null;
                try {
                    String string3 = new StringBuffer().append("file:///").append("0").append(System.getProperty("com.siemens.mp.systemfolder.pictures").substring(1)).append("/").append(string).toString();
                    try {
                        fileConnection = (FileConnection)Connector.open(string3, Connector.WRITE);
                        fileConnection.create();
                        outputStream = fileConnection.openOutputStream();
                        outputStream.write(this.transferClient.imageData, 0, this.transferClient.imageData.length);
                    }
                    catch (Exception exception) {
                        writeFailed = true;
                    }
                }
                finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (fileConnection != null) {
                            fileConnection.close();
                        }
                    }
                    catch (Exception exception) {}
                    // Screen 13 is reopened when the write succeeded. A failed write is told in an
                    // alert over the name form, as a refused one is.
                    if (writeFailed) {
                        this.showAlert(PicUp.getString(5), PicUp.getString(45));
                    } else {
                        this.showScreen(13);
                    }
                }
                break;
            }
            case 14: {
                // Only the first ticked entry is previewed. With none ticked, nothing happens.
                this.listSelection = new boolean[this.list.size()];
                this.list.getSelectedFlags(this.listSelection);
                boolean bl2 = true;
                int n4 = 0;
                while (n4 < this.listSelection.length) {
                    if (this.listSelection[n4]) {
                        bl2 = false;
                        this.pictureIndex = n4;
                        break;
                    }
                    ++n4;
                }
                if (bl2) break;
                // Works out page and slot for the preview cursor, so index 17 gives page 1, slot
                // 2.
                this.lastPage = (this.pictureFiles.length - 1) / 15;
                this.pageIndex = this.pictureIndex / 15;
                this.thumbSlot = this.pictureIndex % 15;
                this.showScreen(12);
                break;
            }
            case 15: {
                // Returns to list 16 in list mode, otherwise to the phone grid.
                if (settings[1]) {
                    this.showScreen(16);
                    break;
                }
                this.showScreen(9);
                break;
            }
            case 20: {
                this.showScreen(3);
                break;
            }
            case 21: {
                this.showScreen(9);
                break;
            }
            case 22: {
                this.showScreen(10);
                break;
            }
            case 23: {
                this.showScreen(16);
                break;
            }
            case 27: {
                // In list mode on the phone grid, only the picture under the cursor is stored and
                // the screen stays. From list 16, the ticked files are taken and screen 30 is
                // shown.
                if (settings[1]) {
                    if (this.currentScreen == 9) {
                        this.selectedFiles = new String[1];
                        this.selectedFiles[0] = this.pictureFiles[this.pictureIndex];
                        break;
                    }
                    if (this.currentScreen == 16) {
                        this.selectedFiles = this.getSelectedItems((List)this.currentDisplay);
                        this.showScreen(30);
                    }
                    break;
                }
                this.selectedFiles = new String[1];
                // Without list mode, the picture comes from slot and page. The grid then opens
                // screen 31, and other screens open 32.
                this.selectedFiles[0] = this.pictureFiles[this.thumbSlot + this.pageIndex * 15];
                if (this.currentScreen == 9) {
                    this.showScreen(31);
                    break;
                }
                this.showScreen(32);
                break;
            }
            case 28: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.showScreen(34);
                break;
            }
            case 32: {
                this.showScreen(42);
                break;
            }
            case 33: {
                this.showScreen(10);
                break;
            }
            case 35: {
                this.showScreen(44);
                break;
            }
            case 37: {
                this.showScreen(49);
                break;
            }
            case 38: {
                this.showScreen(52);
                break;
            }
            case 41: {
                // Reads the address form back by form index, which must match the field order of
                // screen 53. The country is stored as the chosen name.
                this.formValues[0] = ((TextField)this.form.get(0)).getString();
                this.formValues[1] = ((TextField)this.form.get(1)).getString();
                this.formValues[2] = ((TextField)this.form.get(2)).getString();
                this.formValues[3] = ((TextField)this.form.get(3)).getString();
                this.formValues[4] = ((TextField)this.form.get(4)).getString();
                this.formValues[5] = ((TextField)this.form.get(5)).getString();
                ChoiceGroup choiceGroup = (ChoiceGroup)this.form.get(6);
                int n5 = choiceGroup.getSelectedIndex();
                this.formValues[6] = this.countryNames[n5];
                this.showScreen(51);
                break;
            }
            case 42: {
                this.showScreen(52);
                break;
            }
            case 43: {
                this.showScreen(54);
                break;
            }
            case 44: {
                // The list index is the contact's position in enumeration order, and screen 55
                // walks to it.
                this.contactIndex = this.list.getSelectedIndex();
                this.showScreen(55);
                break;
            }
            case 45: {
                // Copies the contact slots into the address values in order, then opens the
                // address form.
                this.formValues[0] = this.fieldValues[3];
                this.formValues[1] = this.fieldValues[4];
                this.formValues[2] = this.fieldValues[5];
                this.formValues[3] = this.fieldValues[6];
                this.formValues[4] = this.fieldValues[7];
                this.formValues[5] = this.fieldValues[8];
                this.formValues[6] = this.fieldValues[9];
                this.showScreen(53);
                break;
            }
            case 46: {
                this.showScreen(56);
                break;
            }
            case 47: {
                this.showScreen(57);
                break;
            }
        }
    }

    /**
     * Form item 0 on screen 45 is the header string, so form index n maps to cart entry n - 1.
     * cartItemIndex stays -1 when the item is not on the current form.
     */
    private void findItemIndex(Item item) {
        if (this.form != null) {
            this.cartItemIndex = -1;
            int n = 0;
            while (n < this.form.size()) {
                if (this.form.get(n) == item) {
                    this.cartItemIndex = n - 1;
                    break;
                }
                ++n;
            }
            if (this.cartItemIndex < 0) {
                return;
            }
            return;
        }
    }

    /**
     * Starts the canvas step thread only when neither lock is held, setting both first. A
     * displayable that is not a RenderCanvas fails the cast, and that failure is ignored.
     */
    private void refreshScreen(Displayable displayable) {
        if (!this.actionLocked && !this.drawLocked) {
            this.actionLocked = true;
            this.drawLocked = true;
            try {
                ((RenderCanvas)displayable).startThread();
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * The array is sized by the count getSelectedFlags returns. It is filled in list order with
     * the files of the ticked entries, as full file URLs.
     */
    private String[] getSelectedItems(List list) {
        // Maps list index n to pictureFiles[n], which holds because screen 16 appends its entries
        // in that order.
        boolean[] blArray = new boolean[list.size()];
        int n = list.getSelectedFlags(blArray);
        String[] stringArray = new String[n];
        int n2 = 0;
        int n3 = 0;
        while (n2 < list.size()) {
            if (list.isSelected(n2)) {
                stringArray[n3] = this.pictureFiles[n2];
                ++n3;
            }
            ++n2;
        }
        return stringArray;
    }

    private void drawProgress(Graphics graphics) {
        // The bar is 122 pixels wide at full progress, so 60 of 100 fills 122 * 60 / 100 = 73
        // pixels.
        if (this.progressMax >= 1) {
            if (!this.busy) {
                return;
            }
            graphics.setColor(0);
            graphics.drawRect(5, 161, 122, 10);
            graphics.fillRect(5, 161, 122 * (this.progressValue * 100 / this.progressMax) / 100, 10);
        }
    }

    /**
     * Draws the progress and asks for a repaint without waiting for it, because the caller may hold
     * the PicUp lock that a key on the event thread waits for. This is only valid while the current
     * display is a RenderCanvas.
     */
    public void setProgress(int n, int n2) {
        this.progressValue = n;
        this.progressMax = n2;
        this.repaintScreen(this.graphics);
        ((RenderCanvas)this.currentDisplay).repaint();
    }

    /**
     * Draws a page of up to 15 thumbnails in 3 columns and 5 rows, centred at 24 + col * 42,
     * 28 + row * 29. Slot 7 is column 1, row 2, centred at (66, 86). The slot under the cursor is
     * skipped while blinkOn is false, which makes it blink.
     */
    private void drawThumbnails(int n, Graphics graphics) {
        int n2;
        int n3;
        if (this.currentScreen == 9) {
            // The phone grid draws its page arrows from pageIndex and lastPage, and the server
            // grid from pageNumber and pageCount. The top arrow means earlier pages and the bottom
            // arrow later ones.
            if (this.pageIndex > 0) {
                graphics.setColor(0);
                graphics.fillTriangle(66, 3, 69, 6, 63, 6);
            }
            if (this.pageIndex < this.lastPage) {
                graphics.setColor(0);
                graphics.fillTriangle(66, 173, 69, 170, 63, 170);
            }
        }
        if (this.currentScreen == 10) {
            if (this.pageNumber > 0) {
                graphics.setColor(0);
                graphics.fillTriangle(66, 3, 69, 6, 63, 6);
            }
            if (this.pageNumber < this.pageCount) {
                graphics.setColor(0);
                graphics.fillTriangle(66, 173, 69, 170, 63, 170);
            }
        }
        int n4 = 0;
        while (this.thumbnails != null && n4 < this.thumbnails.length) {
            // Empty slots are skipped, so a short last page draws only its filled slots.
            if (this.thumbnails[n4] != null && (n4 != n || this.blinkOn)) {
                n2 = n4 % 3;
                n3 = n4 / 3;
                graphics.drawImage(this.thumbnails[n4], 24 + n2 * 42, 28 + n3 * 29, Graphics.HCENTER | Graphics.VCENTER);
            }
            ++n4;
        }
        graphics.setColor(0);
        n2 = n % 3;
        n3 = n / 3;
        // The cursor frame is 38 by 29 pixels from 5 + col * 42, 13 + row * 29, so slot 7 puts it
        // at (47, 71). It is drawn even while the thumbnail under it blinks off.
        graphics.drawRect(5 + n2 * 42, 13 + n3 * 29, 38, 29);
        graphics.setColor(0);
    }

    /**
     * Toggles blinkOn on every fifth call. The idle grid steps call it once per tick.
     */
    private void updateBlink() {
        ++this.blinkTicks;
        if (this.blinkTicks % 5 == 0) {
            this.blinkOn = !this.blinkOn;
        }
        // The counter is reset when it reaches Integer.MAX_VALUE, so the next increment cannot
        // wrap.
        if (this.blinkTicks >= Integer.MAX_VALUE) {
            this.blinkTicks = 0;
        }
    }

    /**
     * Breaks the text at spaces into lines no wider than 130 pixels in the default font and counts
     * them in lineCount. A piece that already holds a newline is appended without adding another.
     * The result is drawn and a repaint is asked for, and any failure is ignored.
     */
    private void wrapText(String string) {
        int n;
        try {
            this.wrappedText = "";
            this.lineCount = 1;
            String string2 = "";
            // Each pass takes the next word with its trailing space. string2 holds the line being
            // built and wrappedText the finished lines.
            while ((n = string.indexOf(" ")) >= 0) {
                String string3;
                // When adding the word would make the line wider than 130 pixels, the line is
                // closed and the word starts the next one.
                if (Font.getDefaultFont().stringWidth(new StringBuffer().append(string2).append(string.substring(0, n + 1)).toString()) > 130) {
                    // A line that already holds a newline after its first character is moved over
                    // as it is, so no second break is added.
                    if (new StringBuffer().append(string2).append(string.substring(0, n + 1)).toString().indexOf('\n') > 0) {
                        this.wrappedText = new StringBuffer().append(this.wrappedText).append(string2).toString();
                        string2 = string.substring(0, n + 1);
                    } else {
                        string3 = new StringBuffer().append(string2).append('\n').toString();
                        this.wrappedText = new StringBuffer().append(this.wrappedText).append(string3).toString();
                        string2 = string.substring(0, n + 1);
                    }
                    ++this.lineCount;
                } else if (new StringBuffer().append(string2).append(string.substring(0, n + 1)).toString().indexOf('\n') > 0) {
                    this.wrappedText = new StringBuffer().append(this.wrappedText).append(string2).toString();
                    string2 = string.substring(0, n + 1);
                } else {
                    string2 = new StringBuffer().append(string2).append(string.substring(0, n + 1)).toString();
                }
                string = string.substring(n + 1);
            }
            // The last word, which has no trailing space, gets the same width test.
            if (Font.getDefaultFont().stringWidth(new StringBuffer().append(string2).append(string).toString()) > 130) {
                if (new StringBuffer().append(string2).append(string).toString().indexOf('\n') < 0) {
                    string2 = new StringBuffer().append(string2).append('\n').toString();
                }
                string = new StringBuffer().append(string2).append(string).toString();
                ++this.lineCount;
            } else {
                string = new StringBuffer().append(string2).append(string).toString();
            }
            this.wrappedText = new StringBuffer().append(this.wrappedText).append(string).toString();
            this.repaintScreen(this.graphics);
            ((RenderCanvas)this.currentDisplay).repaint();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Lists one folder and returns full file URLs of its .png, .jpg, .gif and .bmp files, matched
     * without regard to case. Subfolders are skipped, and any failure returns null.
     */
    private String[] listImageFiles(String string) {
        FileConnection fileConnection = null;
        FileConnection fileConnection2 = null;
        String[] stringArray = null;
        try {
            fileConnection = (FileConnection)Connector.open(string, Connector.READ);
            Enumeration enumeration = fileConnection.list();
            Vector vector = new Vector();
            while (enumeration.hasMoreElements()) {
                String string2 = (String)enumeration.nextElement();
                string2 = PicUp.toFileUrl(new StringBuffer().append(string).append("/").append(string2).toString());
                fileConnection2 = (FileConnection)Connector.open(string2, Connector.READ);
                boolean isDirectory = fileConnection2.isDirectory();
                fileConnection2.close();
                // Each entry is opened once to test whether it is a folder.
                if (isDirectory) continue;
                if (string2.toLowerCase().endsWith(".png") || string2.toLowerCase().endsWith(".jpg") || string2.toLowerCase().endsWith(".gif") || string2.toLowerCase().endsWith(".bmp")) {
                    vector.addElement(string2);
                }
            }
            stringArray = new String[vector.size()];
            vector.copyInto(stringArray);
            if (fileConnection != null) {
                fileConnection.close();
            }
        }
        catch (Exception exception) {
            // A failed listing closes what it opened
            try {
                if (fileConnection != null) {
                    fileConnection.close();
                }
                if (fileConnection2 != null) {
                    fileConnection2.close();
                }
            }
            catch (Exception exception2) {
            }
        }
        return stringArray;
    }

    /**
     * Builds pictureFiles from the pictures folder on drive 0 followed by the one on drive 4, and
     * returns whether any picture was found.
     */
    private boolean loadPictureList() {
        boolean bl = false;
        this.pictureFiles = null;
        String[] stringArray = this.listImageFiles(new StringBuffer().append("file:///").append("0").append(System.getProperty("com.siemens.mp.systemfolder.pictures").substring(1)).toString());
        this.pictureFiles = new String[stringArray.length];
        System.arraycopy(stringArray, 0, this.pictureFiles, 0, stringArray.length);
        if (this.pictureFiles != null && this.pictureFiles.length > 0) {
            bl = true;
        }
        stringArray = this.listImageFiles(new StringBuffer().append("file:///").append("4").append(System.getProperty("com.siemens.mp.systemfolder.pictures").substring(1)).toString());
        // A failed drive 4 listing leaves the drive 0 files alone.
        if (stringArray != null) {
            bl = false;
            String[] stringArray2 = new String[this.pictureFiles.length + stringArray.length];
            System.arraycopy(this.pictureFiles, 0, stringArray2, 0, this.pictureFiles.length);
            System.arraycopy(stringArray, 0, stringArray2, this.pictureFiles.length, stringArray.length);
            if (stringArray2 != null && stringArray2.length > 0) {
                bl = true;
                this.pictureFiles = stringArray2;
            }
        }
        return bl;
    }

    /**
     * Makes sure the thumbnail slots hold the current page. If every slot already holds its file,
     * nothing is loaded and the page is marked loaded. Otherwise all slots are cleared, the used
     * ones get the error image as a placeholder, and a new FileLoader is started once the previous
     * one has ended. Returns false only when there are no files.
     */
    private boolean loadThumbnails() {
        boolean bl;
        this.busy = true;
        this.repaintScreen(this.graphics);
        ((RenderCanvas)this.currentDisplay).repaint();
        if (this.pictureFiles != null && this.pictureFiles.length > 0) {
            int n;
            this.lastPage = (this.pictureFiles.length - 1) / 15;
            bl = false;
            // Covers the slots used on this page, so 20 files on page 1 use slots 0 to 4, since 20
            // - 15 = 5.
            for (n = 0; n < 15 && n < this.pictureFiles.length - this.pageIndex * 15; ++n) {
                String string = this.pictureFiles[n + this.pageIndex * 15];
                if (this.thumbnailPaths[n].compareTo(string) == 0 && this.thumbnails[n] != null) continue;
                bl = true;
                break;
            }
            if (bl) {
                this.clearThumbnails();
                for (n = 0; n < 15 && n < this.pictureFiles.length - this.pageIndex * 15; ++n) {
                    this.thumbnails[n] = this.errorImage;
                }
                this.repaintScreen(this.graphics);
                ((RenderCanvas)this.currentDisplay).repaint();
                if (this.loaderThread != null) {
                    try {
                        // Joining the previous loader first means a new loader never starts while
                        // the last one still runs.
                        this.loaderThread.join();
                    }
                    catch (Exception exception) {
                    }
                }
                this.loaderThread = new FileLoader(this);
                this.loaderThread.start();
                // The new loader fills the slots after this returns, while busy is already
                // cleared.
                this.busy = false;
                return true;
            }
            this.thumbsLoaded = true;
            this.busy = false;
            return true;
        }
        bl = false;
        return bl;
    }

    /**
     * Empties every slot along with its picture number and path, and marks the page not loaded, so
     * the next loadThumbnails reloads it.
     */
    public void clearThumbnails() {
        int n = 0;
        while (n < this.thumbnails.length) {
            this.thumbnails[n] = null;
            this.thumbPictures[n] = -1;
            this.thumbnailPaths[n] = "";
            ++n;
        }
        this.thumbsLoaded = false;
    }

    /**
     * Shows an alert on top without changing currentDisplay, so commands of the screen below keep
     * working after it is dismissed. The alert stays until dismissed.
     */
    private void showAlert(String string, String string2) {
        Alert alert = new Alert(string);
        alert.setString(string2);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }

    /**
     * Steps of phone preview screen 12. Step 20 shows loading text, 21 decodes the picture, and 22
     * adds the commands and goes idle at 0. Step -2 opens the error screen.
     */
    private void handlePreviewState() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case 0: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.repaintScreen(this.graphics);
                ((RenderCanvas)this.currentDisplay).repaint();
                break;
            }
            case 20: {
                this.busy = true;
                this.nextState = 21;
                if (settings[1]) {
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Exception exception) {
                    }
                }
                this.wrapText(PicUp.getString(58));
                break;
            }
            case 21: {
                String string = "";
                try {
                    string = this.pictureFiles[this.pictureIndex];
                    // Opening the file first makes a missing file end in the catch, which shows
                    // the error image.
                    FileConnection fileConnection = (FileConnection)Connector.open(this.pictureFiles[this.pictureIndex], Connector.READ);
                    boolean bl = fileConnection.exists();
                    fileConnection.close();
                    if (!bl) {
                        throw new Exception("File not found.");
                    }
                    // Decodes only when the path differs from the last decoded one, so coming back
                    // to the same picture reuses previewImage.
                    if (this.loadedPath.compareTo(string) != 0) {
                        // The picture is loaded at 176 by 132 and rotated 270 degrees into a 132
                        // by 176 image, which is the size of the screen used here.
                        Image image = PicUp.loadPreview(string, true, 176, 132);
                        Sprite sprite = new Sprite(image);
                        sprite.setTransform(Sprite.TRANS_ROT270);
                        sprite.setPosition(0, 0);
                        this.previewImage = Image.createImage(132, 176);
                        sprite.paint(this.previewImage.getGraphics());
                        this.loadedPath = string;
                    }
                }
                catch (Exception exception) {
                    try {
                        // A picture that fails to load shows the error image instead.
                        this.previewImage = this.errorImage;
                    }
                    catch (Exception exception2) {
                        this.errorText = new StringBuffer().append(exception.toString()).append("\n").append(string).toString();
                        this.nextState = -2;
                        this.actionLocked = false;
                        this.drawLocked = false;
                        break;
                    }
                }
                if (this.previewImage != null) {
                    this.nextState = 22;
                } else {
                    this.nextState = -2;
                    this.actionLocked = false;
                    this.drawLocked = false;
                }
                // Marks that previewImage now holds a phone file, so screen 13 will not take it
                // for a download.
                this.previewReady = true;
                break;
            }
            case 22: {
                // Preview commands, as action codes: 4 sends this picture, 5 opens screen 21, 27
                // picks it for screens 30 to 32, 8 sends all, and 32 and 35 open screens 42 and
                // 44. The last command returns to list 16 (code 23) in list mode, otherwise to the
                // grid (code 21).
                this.currentDisplay.addCommand(new Command(PicUp.getString(98), Command.SCREEN, 4));
                this.currentDisplay.addCommand(new Command(PicUp.getString(24), Command.SCREEN, 5));
                this.currentDisplay.addCommand(new Command(PicUp.getString(18), Command.SCREEN, 27));
                this.currentDisplay.addCommand(new Command(PicUp.getString(99), Command.SCREEN, 8));
                this.currentDisplay.addCommand(new Command(PicUp.getString(3), Command.SCREEN, 32));
                this.currentDisplay.addCommand(new Command(PicUp.getString(87), Command.SCREEN, 35));
                String string = "";
                if (this.currentDisplay instanceof RenderCanvas) {
                    string = PicUp.getLocalizedString(7, true);
                }
                if (settings[1]) {
                    this.currentDisplay.addCommand(new Command(string, Command.SCREEN, 23));
                } else {
                    this.currentDisplay.addCommand(new Command(string, Command.SCREEN, 21));
                }
                this.busy = false;
                this.nextState = 0;
            }
        }
    }

    /**
     * Steps of phone grid 9. Step 17 shows loading text, 18 fills the page through loadThumbnails,
     * 19 adds the commands, and 0 blinks the cursor. A failed load leads to -2.
     */
    private void handlePhoneGridState() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case 0: {
                this.updateBlink();
                break;
            }
            case 17: {
                this.busy = true;
                this.nextState = 18;
                this.wrapText(PicUp.getString(58));
                break;
            }
            case 18: {
                if (this.loadThumbnails()) {
                    this.nextState = 19;
                    break;
                }
                this.nextState = -2;
                break;
            }
            case 19: {
                // Codes: 2 previews, 5 opens screen 20, 4 sends, 8 sends all, 27 picks the
                // picture, and 20 returns to screen 3.
                this.currentDisplay.addCommand(new Command(PicUp.getString(29), Command.SCREEN, 2));
                this.currentDisplay.addCommand(new Command(PicUp.getString(24), Command.SCREEN, 5));
                this.currentDisplay.addCommand(new Command(PicUp.getString(98), Command.SCREEN, 4));
                this.currentDisplay.addCommand(new Command(PicUp.getString(99), Command.SCREEN, 8));
                this.currentDisplay.addCommand(new Command(PicUp.getString(18), Command.SCREEN, 27));
                String string2 = "";
                if (this.currentDisplay instanceof RenderCanvas) {
                    string2 = PicUp.getLocalizedString(7, true);
                }
                this.currentDisplay.addCommand(new Command(string2, Command.SCREEN, 20));
                this.nextState = 0;
                this.busy = false;
            }
        }
    }

    /**
     * Steps of screen 57. Step 54 starts, 2 logs in, 55 fetches the picture data, and 56 finishes
     * with stepCounter -1. A failed login records errorCode 1 and a failed fetch errorCode 5, each
     * before -2.
     */
    private void handleDownloadState() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case -1: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrapText(PicUp.getString(74));
                this.nextState = 0;
                break;
            }
            case 2: {
                this.wrapText(PicUp.getString(79));
                try {
                    this.resultCode = this.transferClient.login();
                    if (this.resultCode != 0) {
                        this.nextState = -2;
                        this.errorCode = 1;
                        break;
                    }
                    this.nextState = 55;
                }
                catch (Exception exception) {
                    this.errorText = exception.toString();
                    this.nextState = -2;
                }
                // Progress is set whether the step worked or not.
                this.setProgress(60, 100);
                break;
            }
            case 54: {
                this.previewImage = null;
                this.busy = true;
                this.nextState = 2;
                this.setProgress(20, 100);
                break;
            }
            case 55: {
                this.wrapText(PicUp.getString(82));
                try {
                    this.resultCode = this.transferClient.loadPictureData(0, true);
                    if (this.resultCode != 0) {
                        this.nextState = -2;
                        this.errorCode = 5;
                        break;
                    }
                    this.nextState = 56;
                }
                catch (Exception exception) {
                    this.errorText = exception.toString();
                    this.nextState = -2;
                }
                this.setProgress(90, 100);
                break;
            }
            case 56: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.setProgress(100, 100);
                this.wrappedText = null;
                this.previewReady = false;
                this.wrapText(PicUp.getString(76));
                this.stepCounter = -1;
                break;
            }
        }
    }

    /**
     * Steps of server preview screen 13. Step 14 decides whether a download is needed, 2 logs in,
     * 15 downloads, and 16 turns the data into the rotated preview.
     */
    private void handlePreviewLoad() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case -1: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrapText(PicUp.getString(74));
                this.nextState = 0;
                break;
            }
            case 14: {
                // The held preview is reused only when it belongs to this server picture and has
                // not since been replaced by a phone preview.
                if (this.previewedPicture == this.currentPicture && this.previewImage != null && !this.previewReady) {
                    this.actionLocked = false;
                    this.drawLocked = false;
                    this.nextState = 0;
                    break;
                }
                this.previewImage = null;
                this.busy = true;
                this.nextState = 2;
                this.setProgress(20, 100);
                break;
            }
            case 2: {
                this.wrapText(PicUp.getString(79));
                try {
                    this.resultCode = this.transferClient.login();
                    if (this.resultCode != 0) {
                        this.nextState = -2;
                        this.errorCode = 1;
                        break;
                    }
                    this.nextState = 15;
                }
                catch (Exception exception) {
                    this.errorText = exception.toString();
                    this.nextState = -2;
                }
                this.setProgress(60, 100);
                break;
            }
            case 15: {
                this.wrapText(PicUp.getString(82));
                try {
                    this.resultCode = this.transferClient.loadPicture(0);
                    if (this.resultCode != 0) {
                        this.nextState = -2;
                        this.errorCode = 5;
                        break;
                    }
                    this.nextState = 16;
                }
                catch (Exception exception) {
                    this.errorText = exception.toString();
                    this.nextState = -2;
                }
                this.setProgress(90, 100);
                break;
            }
            case 16: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.previewedPicture = this.currentPicture;
                this.nextState = 0;
                this.setProgress(100, 100);
                this.wrappedText = null;
                try {
                    // Only the first imageLength bytes of imageData are decoded.
                    Image image = Image.createImage(this.transferClient.imageData, 0, this.transferClient.imageLength);
                    Sprite sprite = new Sprite(image);
                    // Rotated the same way as the phone preview, into the 132 by 176 screen area.
                    sprite.setTransform(Sprite.TRANS_ROT270);
                    sprite.setPosition(0, 0);
                    this.previewImage = Image.createImage(132, 176);
                    sprite.paint(this.previewImage.getGraphics());
                }
                catch (Exception exception) {
                    this.errorText = exception.toString();
                    this.nextState = -2;
                }
                this.previewReady = false;
                break;
            }
        }
    }

    /**
     * Steps of server grid 10. Step 11 decides whether to load; then 2 logs in, 6 reads the
     * folders, 9 reads the folder contents and 12 loads thumbnails, with progress 20, 40, 60 and
     * 100. Step 13 settles the cursor and 0 blinks it.
     */
    private void handleThumbState() {
        if (this.nextState == -2) {
            this.actionLocked = false;
            this.drawLocked = false;
            this.busy = false;
            this.wrappedText = null;
            this.showScreen(14);
        } else if (this.nextState == 0) {
            this.updateBlink();
        } else if (this.nextState == -1) {
            this.busy = false;
            this.nextState = 0;
            this.wrapText(PicUp.getString(74));
        } else if (this.nextState == 11) {
            this.busy = true;
            // A page already loaded is kept, unless forceReload asks for a new fetch.
            if (this.shownPage == this.pageNumber && this.thumbnails[0] != null && !this.forceReload) {
                this.busy = false;
                this.nextState = 13;
                return;
            }
            this.forceReload = false;
            this.nextState = 2;
            this.setProgress(0, 100);
        } else if (this.nextState == 2) {
            this.runTransfer(79, 6, 1, 20, 100);
        } else if (this.nextState == 6) {
            this.runTransfer(81, 9, 3, 40, 100);
        } else if (this.nextState == 9) {
            this.runTransfer(80, 12, 4, 60, 100);
        } else if (this.nextState == 12) {
            this.runTransfer(84, 13, 5, 100, 100);
        } else if (this.nextState == 13) {
            this.busy = false;
            this.wrappedText = null;
            // After a move back onto another page, the cursor goes to the last filled slot, so a
            // page of 7 thumbnails puts it on slot 6.
            if (!this.forwardNav && this.currentPicture != this.previewedPicture) {
                int n = 0;
                while (n < this.thumbnails.length) {
                    if (this.thumbnails[n] != null) {
                        this.cursorIndex = n;
                    }
                    ++n;
                }
                this.currentPicture = this.cursorIndex + this.pageNumber * 15;
            }
            // Remembers the page on show, so step 11 can skip reloading it.
            this.shownPage = this.pageNumber;
            this.nextState = 0;
        }
    }

    /**
     * Steps of send screen 11. Step 1 starts at the first file, 2 logs in, 6 reads the folders, 3
     * uploads, and 4 finishes and clears the phone thumbnails.
     */
    private void handleSendState() {
        if (this.nextState == -2) {
            this.actionLocked = false;
            this.drawLocked = false;
            this.busy = false;
            this.wrappedText = null;
            this.showScreen(14);
        } else if (this.nextState == -1) {
            this.busy = false;
            this.actionLocked = false;
            this.drawLocked = false;
            this.nextState = 0;
            this.wrapText(PicUp.getString(74));
        } else if (this.nextState == 1) {
            this.busy = true;
            this.fileIndex = 0;
            this.nextState = 2;
        } else if (this.nextState == 2) {
            this.runTransfer(79, 6, 1, 50, 100);
        } else if (this.nextState == 6) {
            this.runTransfer(81, 3, 3, 100, 100);
        } else if (this.nextState == 3) {
            // In list mode, step 3 repeats while fileIndex is below the last file's index, and the
            // last upload moves on to 4.
            if (settings[1]) {
                if (this.fileIndex < this.selectedFiles.length - 1) {
                    this.runTransfer(86, 3, 2, 0, 100);
                } else {
                    this.runTransfer(86, 4, 2, 0, 100);
                }
            } else {
                this.runTransfer(86, 4, 2, 0, 100);
            }
        } else if (this.nextState == 4) {
            this.busy = false;
            this.actionLocked = false;
            this.drawLocked = false;
            this.clearThumbnails();
            this.needsClear = true;
            this.wrapText(PicUp.getString(76));
        }
    }

    /**
     * Steps of server delete screen 18. Step 23 starts, 2 logs in, 24 deletes, and 25 finishes,
     * dropping thumbnails and preview.
     */
    private void handleDeleteState() {
        if (this.nextState == -2) {
            this.actionLocked = false;
            this.drawLocked = false;
            this.busy = false;
            this.wrappedText = null;
            this.showScreen(14);
        } else if (this.nextState == -1) {
            this.busy = false;
            this.actionLocked = false;
            this.drawLocked = false;
            this.nextState = 0;
            this.wrapText(PicUp.getString(74));
        } else if (this.nextState == 23) {
            this.busy = true;
            this.setProgress(0, 100);
            this.nextState = 2;
        } else if (this.nextState == 2) {
            this.runTransfer(79, 24, 1, 30, 100);
        } else if (this.nextState == 24) {
            this.runTransfer(77, 25, 7, 100, 100);
        } else if (this.nextState == 25) {
            this.busy = false;
            this.actionLocked = false;
            this.drawLocked = false;
            this.clearThumbnails();
            this.previewImage = null;
            this.wrapText(PicUp.getString(76));
        }
    }

    /**
     * Steps of screen 42. Step 36 starts, 2 logs in, 33 asks for the order status, 37 fetches
     * product infos, and 38 finishes.
     */
    private void handleProductsState() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case -1: {
                this.busy = false;
                this.actionLocked = false;
                this.drawLocked = false;
                this.nextState = 0;
                this.wrapText(PicUp.getString(74));
                break;
            }
            case 2: {
                this.runTransfer(79, 33, 1, 30, 100);
                break;
            }
            case 33: {
                this.runTransfer(30, 37, 13, 60, 100);
                break;
            }
            case 37: {
                this.runTransfer(64, 38, 12, 80, 100);
                break;
            }
            case 38: {
                this.setProgress(100, 100);
                this.stepCounter = -1;
                this.actionLocked = false;
                this.drawLocked = false;
                break;
            }
            case 36: {
                this.setProgress(0, 100);
                this.nextState = 2;
            }
        }
    }

    /**
     * Steps of screen 41. Step 32 starts, 2 logs in, 34 adds to the cart, and 35 finishes.
     */
    private void handleAddToCartState() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case -1: {
                this.busy = false;
                this.actionLocked = false;
                this.drawLocked = false;
                this.nextState = 0;
                this.wrapText(PicUp.getString(74));
                break;
            }
            case 2: {
                this.runTransfer(79, 34, 1, 40, 100);
                break;
            }
            case 34: {
                this.runTransfer(75, 35, 8, 90, 100);
                break;
            }
            case 35: {
                this.stepCounter = -1;
                this.wrapText(PicUp.getString(76));
                this.setProgress(100, 100);
                this.actionLocked = false;
                this.drawLocked = false;
                break;
            }
            case 32: {
                this.setProgress(0, 100);
                this.nextState = 2;
            }
        }
    }

    /**
     * Steps of screen 49. Step 45 starts, 2 logs in, and 46 removes the cart item. Step 47 reopens
     * cart screen 44, which fetches the cart again.
     */
    private void handleRemoveCartItemState() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case -1: {
                this.busy = false;
                this.actionLocked = false;
                this.drawLocked = false;
                this.nextState = 0;
                this.wrapText(PicUp.getString(74));
                break;
            }
            case 2: {
                this.runTransfer(79, 46, 1, 30, 100);
                break;
            }
            case 46: {
                this.runTransfer(11, 47, 17, 60, 100);
                break;
            }
            case 47: {
                this.setProgress(100, 100);
                this.nextState = 0;
                this.showScreen(44);
                break;
            }
            case 45: {
                this.setProgress(0, 100);
                this.nextState = 2;
            }
        }
    }

    /**
     * Steps of screen 47. Step 42 starts, 2 logs in, 43 updates the cart, and 44 reopens cart
     * screen 44.
     */
    private void handleUpdateCartState() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case -1: {
                this.busy = false;
                this.actionLocked = false;
                this.drawLocked = false;
                this.nextState = 0;
                this.wrapText(PicUp.getString(74));
                break;
            }
            case 2: {
                this.runTransfer(79, 43, 1, 30, 100);
                break;
            }
            case 43: {
                this.runTransfer(11, 44, 16, 60, 100);
                break;
            }
            case 44: {
                this.setProgress(100, 100);
                this.nextState = 0;
                this.showScreen(44);
                break;
            }
            case 42: {
                this.setProgress(0, 100);
                this.nextState = 2;
            }
        }
    }

    /**
     * Steps of screen 50. Step 48 starts, 2 logs in, 49 sends the order address, and 50 finishes.
     */
    private void handleSendOrderState() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case -1: {
                this.busy = false;
                this.actionLocked = false;
                this.drawLocked = false;
                this.nextState = 0;
                this.wrapText(PicUp.getString(74));
                break;
            }
            case 2: {
                this.runTransfer(79, 49, 1, 20, 100);
                break;
            }
            case 49: {
                this.runTransfer(54, 50, 18, 40, 100);
                break;
            }
            case 50: {
                this.stepCounter = -1;
                this.setProgress(100, 100);
                this.actionLocked = false;
                this.drawLocked = false;
                this.wrapText(PicUp.getString(76));
                break;
            }
            case 48: {
                this.setProgress(0, 100);
                this.nextState = 2;
            }
        }
    }

    /**
     * Steps of screen 52. Step 51 starts, 2 logs in, 57 fetches the address and 52 the country
     * list, and 53 opens address form 53.
     */
    private void handleAddressState() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case -1: {
                this.busy = false;
                this.actionLocked = false;
                this.drawLocked = false;
                this.nextState = 0;
                this.wrapText(PicUp.getString(74));
                break;
            }
            case 2: {
                this.runTransfer(79, 57, 1, 30, 100);
                break;
            }
            case 57: {
                this.runTransfer(58, 52, 19, 40, 100);
                break;
            }
            case 52: {
                this.runTransfer(58, 53, 15, 60, 100);
                break;
            }
            case 53: {
                this.stepCounter = -1;
                this.actionLocked = false;
                this.drawLocked = false;
                this.setProgress(100, 100);
                this.showScreen(53);
                break;
            }
            case 51: {
                this.setProgress(0, 100);
                this.nextState = 2;
            }
        }
    }

    /**
     * Steps of screen 44. Step 39 starts, 2 logs in, 33 asks for the order status, 37 fetches
     * product infos, 40 fetches the cart, and 41 finishes.
     */
    private void handleShowCartState() {
        switch (this.nextState) {
            case -2: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.busy = false;
                this.wrappedText = null;
                this.showScreen(14);
                break;
            }
            case -1: {
                this.busy = false;
                this.actionLocked = false;
                this.drawLocked = false;
                this.nextState = 0;
                this.wrapText(PicUp.getString(74));
                break;
            }
            case 2: {
                this.runTransfer(79, 33, 1, 20, 100);
                break;
            }
            case 33: {
                this.runTransfer(30, 37, 13, 40, 100);
                break;
            }
            case 37: {
                this.runTransfer(64, 40, 12, 60, 100);
                break;
            }
            case 40: {
                this.runTransfer(87, 41, 9, 80, 100);
                break;
            }
            case 41: {
                this.actionLocked = false;
                this.drawLocked = false;
                this.stepCounter = -1;
                this.setProgress(100, 100);
                this.wrapText(PicUp.getString(76));
                break;
            }
            case 39: {
                this.setProgress(0, 100);
                this.nextState = 2;
            }
        }
    }

    /**
     * Runs one step of the current screen's handler per call. Screens without a handler do
     * nothing.
     */
    public synchronized void updateState() {
        switch (this.currentScreen) {
            case 9: {
                this.handlePhoneGridState();
                break;
            }
            case 10: {
                this.handleThumbState();
                break;
            }
            case 11: {
                this.handleSendState();
                break;
            }
            case 12: {
                this.handlePreviewState();
                break;
            }
            case 13: {
                this.handlePreviewLoad();
                break;
            }
            case 18: {
                this.handleDeleteState();
                break;
            }
            case 41: {
                this.handleAddToCartState();
                break;
            }
            case 42: {
                this.handleProductsState();
                break;
            }
            case 44: {
                this.handleShowCartState();
                break;
            }
            case 47: {
                this.handleUpdateCartState();
                break;
            }
            case 49: {
                this.handleRemoveCartItemState();
                break;
            }
            case 50: {
                this.handleSendOrderState();
                break;
            }
            case 52: {
                this.handleAddressState();
                break;
            }
            case 57: {
                this.handleDownloadState();
            }
        }
    }

    // Runs one server request and moves to nextStep on success or to the error screen state on failure.
    private void runTransfer(int textId, int nextStep, int request, int progress, int max) {
        // needsClear makes the next paint blank the whole area before the new text is drawn.
        this.needsClear = true;
        this.stepCounter = 0;
        this.wrapText(PicUp.getString(textId));
        try {
            switch (request) {
                case 1: {
                    this.resultCode = this.transferClient.login();
                    break;
                }
                case 2: {
                    if (settings[1]) {
                        // In list mode the file at fileIndex is uploaded; otherwise null is
                        // passed.
                        this.resultCode = this.transferClient.uploadFile(this.selectedFiles[this.fileIndex], 0);
                        break;
                    }
                    this.resultCode = this.transferClient.uploadFile(null, 0);
                    break;
                }
                case 3: {
                    this.resultCode = this.transferClient.getDirList();
                    break;
                }
                case 4: {
                    this.resultCode = this.transferClient.getDirContents();
                    break;
                }
                case 5: {
                    this.resultCode = this.transferClient.loadThumbnails();
                    break;
                }
                case 7: {
                    this.resultCode = this.transferClient.deleteItem();
                    break;
                }
                case 8: {
                    this.resultCode = this.transferClient.addToCart();
                    break;
                }
                case 9: {
                    this.resultCode = this.transferClient.showCart();
                    break;
                }
                case 12: {
                    this.resultCode = this.transferClient.getProductInfos();
                    break;
                }
                case 13: {
                    this.resultCode = this.transferClient.getOrderStatus();
                    break;
                }
                case 15: {
                    this.resultCode = this.transferClient.getCountryList();
                    break;
                }
                case 16: {
                    this.resultCode = this.transferClient.updateCart();
                    break;
                }
                case 17: {
                    this.resultCode = this.transferClient.removeCartItem();
                    break;
                }
                case 18: {
                    this.resultCode = this.transferClient.sendOrderAddress();
                    break;
                }
                case 19: {
                    this.resultCode = this.transferClient.getAddress();
                    break;
                }
                default: {
                    throw new Exception(new StringBuffer().append("Unkown communication request: ").append(request).toString());
                }
            }
            // The request number becomes errorCode. A failed directory contents request (4) with
            // resultCode 2 therefore shows string 14 on screen 14.
            if (this.resultCode == 0) {
                this.nextState = nextStep;
            } else {
                this.nextState = -2;
                this.errorCode = request;
            }
        }
        catch (Exception exception) {
            // An interrupted transfer adds the number of bytes moved. Every exception text gets
            // the request number, while errorCode keeps its previous value.
            if (exception instanceof InterruptedIOException) {
                this.errorText = new StringBuffer().append(exception.toString()).append("\n").append("Transferred bytes: ").append(((InterruptedIOException)exception).bytesTransferred).toString();
            } else {
                this.errorText = exception.toString();
            }
            this.nextState = -2;
            this.errorText = new StringBuffer().append(this.errorText).append("\nError location: ").append(request).toString();
        }
        // Progress is set whatever the outcome, and the next tick acts on the new nextState.
        this.setProgress(progress, max);
    }

    /**
     * Presses do nothing here; keys act on release.
     */
    public synchronized void onKeyPressed(int n) {
    }

    /**
     * Keys 2, 4, 6 and 8 of the keypad move left or right by one slot and up or down by one row of
     * 3, as do the codes -59 to -62. Movement is ignored while busy.
     */
    public synchronized void onKeyReleased(int n) {
        switch (this.currentScreen) {
            case 9: {
                // On the phone grid, arrows move the cursor, -26 opens the preview, and -12
                // returns to screen 3.
                switch (n) {
                    case -62: 
                    case Canvas.KEY_NUM6: {
                        if (this.busy) break;
                        ++this.thumbSlot;
                        this.moveThumbNext();
                        break;
                    }
                    case -61: 
                    case Canvas.KEY_NUM4: {
                        if (this.busy) break;
                        --this.thumbSlot;
                        this.moveThumbBack();
                        break;
                    }
                    case -60: 
                    case Canvas.KEY_NUM8: {
                        if (this.busy) break;
                        this.thumbSlot += 3;
                        this.moveThumbNext();
                        break;
                    }
                    case -59: 
                    case Canvas.KEY_NUM2: {
                        if (this.busy) break;
                        this.thumbSlot -= 3;
                        this.moveThumbBack();
                        break;
                    }
                    case -26: {
                        if (this.busy) break;
                        this.handleAction(2, false);
                        break;
                    }
                    case -12: {
                        this.showScreen(3);
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (n) {
                    case -62: 
                    case Canvas.KEY_NUM6: {
                        if (this.busy) break;
                        ++this.cursorIndex;
                        this.advanceCursor();
                        break;
                    }
                    case -61: 
                    case Canvas.KEY_NUM4: {
                        if (this.busy) break;
                        --this.cursorIndex;
                        this.retreatCursor();
                        break;
                    }
                    case -60: 
                    case Canvas.KEY_NUM8: {
                        if (this.busy) break;
                        this.cursorIndex += 3;
                        this.advanceCursor();
                        break;
                    }
                    case -59: 
                    case Canvas.KEY_NUM2: {
                        if (this.busy) break;
                        this.cursorIndex -= 3;
                        this.retreatCursor();
                        break;
                    }
                    case -26: {
                        this.handleAction(3, false);
                        break;
                    }
                    case -12: {
                        // -12 leaves the server grid once it is idle, cancelled or settling.
                        // During a load it sets -1, which the next tick reports with string 74
                        // before going idle.
                        switch (this.nextState) {
                            case -1: 
                            case 0: 
                            case 13: {
                                this.showScreen(3);
                                break;
                            }
                            default: {
                                this.nextState = -1;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // On the send screen, -12 cancels a running send, and any key leaves once the screen
            // is idle, cancelled or done.
            case 11: {
                switch (n) {
                    case -12: {
                        switch (this.nextState) {
                            case -1: 
                            case 0: 
                            case 4: {
                                if (settings[1]) {
                                    this.showScreen(16);
                                    break;
                                }
                                this.showScreen(9);
                                break;
                            }
                            default: {
                                this.nextState = -1;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (this.nextState) {
                            case -1: 
                            case 0: 
                            case 4: {
                                if (settings[1]) {
                                    this.showScreen(16);
                                    break;
                                }
                                this.showScreen(9);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            // On the phone preview, a move first loads the page's thumbnails, so an empty slot
            // shows the page edge. setupScreen is then called without leaveScreen to rebuild the
            // preview for the new picture.
            case 12: {
                switch (n) {
                    case -62: 
                    case Canvas.KEY_NUM6: {
                        if (this.busy) break;
                        this.busy = true;
                        ++this.thumbSlot;
                        this.loadThumbnails();
                        // Past the last filled slot, the cursor goes to the next page, or to page
                        // 0 after the last page.
                        if (this.thumbSlot > 14 || this.thumbnails[this.thumbSlot] == null) {
                            if (this.pageIndex < this.lastPage) {
                                ++this.pageIndex;
                                this.thumbSlot = 0;
                            } else {
                                this.pageIndex = 0;
                                this.thumbSlot = 0;
                            }
                        }
                        this.pictureIndex = this.thumbSlot + this.pageIndex * 15;
                        this.setupScreen();
                        break;
                    }
                    case -61: 
                    case Canvas.KEY_NUM4: {
                        if (this.busy) break;
                        this.busy = true;
                        --this.thumbSlot;
                        // Before slot 0, the cursor goes to the previous page, or from page 0 to
                        // the last page, and lands on that page's last filled slot.
                        if (this.thumbSlot < 0) {
                            if (this.pageIndex <= 0) {
                                if (this.lastPage > 0) {
                                    this.pageIndex = this.lastPage;
                                }
                            } else {
                                --this.pageIndex;
                            }
                            this.loadThumbnails();
                            int n2 = 0;
                            while (n2 < this.thumbnails.length) {
                                if (this.thumbnails[n2] != null) {
                                    this.thumbSlot = n2;
                                }
                                ++n2;
                            }
                        }
                        this.pictureIndex = this.thumbSlot + this.pageIndex * 15;
                        this.setupScreen();
                        break;
                    }
                    case -60: 
                    case Canvas.KEY_NUM8: {
                        if (this.busy) break;
                        this.busy = true;
                        this.thumbSlot += 3;
                        this.loadThumbnails();
                        if (this.thumbSlot > 14 || this.thumbnails[this.thumbSlot] == null) {
                            if (this.pageIndex < this.lastPage) {
                                ++this.pageIndex;
                                this.thumbSlot = 0;
                            } else {
                                this.pageIndex = 0;
                                this.thumbSlot = 0;
                            }
                        }
                        this.pictureIndex = this.thumbSlot + this.pageIndex * 15;
                        this.setupScreen();
                        break;
                    }
                    case -59: 
                    case Canvas.KEY_NUM2: {
                        if (this.busy) break;
                        this.busy = true;
                        this.thumbSlot -= 3;
                        if (this.thumbSlot < 0) {
                            if (this.pageIndex <= 0) {
                                if (this.lastPage > 0) {
                                    this.pageIndex = this.lastPage;
                                }
                            } else {
                                --this.pageIndex;
                            }
                            this.loadThumbnails();
                            int n3 = 0;
                            while (n3 < this.thumbnails.length) {
                                if (this.thumbnails[n3] != null) {
                                    this.thumbSlot = n3;
                                }
                                ++n3;
                            }
                        }
                        this.pictureIndex = this.thumbSlot + this.pageIndex * 15;
                        this.setupScreen();
                        break;
                    }
                    case -12: {
                        if (settings[1]) {
                            this.showScreen(16);
                            break;
                        }
                        this.showScreen(9);
                        break;
                    }
                }
                break;
            }
            case 13: {
                // The server preview moves by one row on -60 and -59, and starts the download
                // steps at 14 for the new picture.
                switch (n) {
                    case -60: {
                        if (this.busy) break;
                        this.cursorIndex += 3;
                        // Wraps past slot 14 or past the last picture, so 20 pictures allow slots
                        // 0 to 4 on page 1.
                        if (this.cursorIndex > 14 || this.cursorIndex + this.pageNumber * 15 >= this.pictureEntries.length) {
                            if (this.pageNumber < this.pageCount) {
                                ++this.pageNumber;
                                this.cursorIndex = 0;
                            } else {
                                this.pageNumber = 0;
                                this.cursorIndex = 0;
                            }
                        }
                        this.currentPicture = this.cursorIndex + this.pageNumber * 15;
                        this.nextState = 14;
                        this.actionLocked = true;
                        this.drawLocked = true;
                        ((RenderCanvas)this.currentDisplay).startThread();
                        break;
                    }
                    case -59: {
                        if (this.busy) break;
                        this.cursorIndex -= 3;
                        if (this.cursorIndex < 0) {
                            if (this.pageNumber <= 0) {
                                if (this.pageCount >= 0) {
                                    this.pageNumber = this.pageCount;
                                    // From page 0 the cursor wraps to the last picture, so 20
                                    // pictures give page pageCount, slot (20 - 1) % 15 = 4.
                                    this.cursorIndex = (this.pictureEntries.length - 1) % 15;
                                }
                            } else {
                                --this.pageNumber;
                                // Moving up from page 1 or later lands on slot 14 of the page
                                // before.
                                this.cursorIndex = 14;
                            }
                        }
                        this.nextState = 14;
                        this.currentPicture = this.cursorIndex + this.pageNumber * 15;
                        this.actionLocked = true;
                        this.drawLocked = true;
                        ((RenderCanvas)this.currentDisplay).startThread();
                        break;
                    }
                    case -12: {
                        this.showScreen(10);
                        break;
                    }
                }
                break;
            }
            case 18: {
                switch (n) {
                    case -12: {
                        switch (this.nextState) {
                            case -1: 
                            case 0: 
                            case 25: {
                                this.showScreen(10);
                                break;
                            }
                            default: {
                                this.nextState = -1;
                            }
                        }
                        break;
                    }
                }
                // After the cancel check, any key leaves the delete screen for the server grid
                // once it is idle, cancelled or done.
                switch (this.nextState) {
                    case -1: 
                    case 0: 
                    case 25: {
                        this.showScreen(10);
                        break;
                    }
                }
                break;
            }
            case 26: {
                break;
            }
            // Elsewhere, a first -12 sets -1 and a second -12 opens screen 4.
            default: {
                if (n == -12) {
                    if (this.nextState == -1) {
                        this.showScreen(4);
                        break;
                    }
                    this.nextState = -1;
                }
            }
        }
    }

    /**
     * Past slot 14 or onto an empty slot, the server cursor goes to slot 0 of the next page, or of
     * page 0 after the last, and step 11 loads that page. On a full page, slot 13 + 3 = 16 moves
     * to the next page.
     */
    private void advanceCursor() {
        this.forwardNav = true;
        if (this.cursorIndex > 14 || this.thumbnails[this.cursorIndex] == null) {
            if (this.pageNumber < this.pageCount) {
                ++this.pageNumber;
                this.cursorIndex = 0;
            } else {
                this.pageNumber = 0;
                this.cursorIndex = 0;
            }
            this.nextState = 11;
        }
        this.currentPicture = this.cursorIndex + this.pageNumber * 15;
    }

    /**
     * Before slot 0, the server cursor goes to the previous page, or from page 0 to the last, with
     * slot 0 and step 11. Step 13 then moves it to the page's last thumbnail because forwardNav is
     * false.
     */
    private void retreatCursor() {
        this.forwardNav = false;
        if (this.cursorIndex < 0) {
            if (this.pageNumber <= 0) {
                if (this.pageCount >= 0) {
                    this.pageNumber = this.pageCount;
                }
            } else {
                --this.pageNumber;
            }
            this.nextState = 11;
            this.cursorIndex = 0;
        }
        this.currentPicture = this.cursorIndex + this.pageNumber * 15;
    }

    /**
     * Applies the same wrap to the phone grid, using the page already loaded. With 20 files, slot
     * 4 + 1 on page 1 is empty, so the cursor goes to page 0, slot 0, and that page is loaded.
     */
    private void moveThumbNext() {
        Image image;
        try {
            // A slot past 14 throws, which counts as empty.
            image = this.thumbnails[this.thumbSlot];
        }
        catch (Exception exception) {
            image = null;
        }
        if (this.thumbSlot > 14 || image == null) {
            if (this.pageIndex < this.lastPage) {
                ++this.pageIndex;
                this.thumbSlot = 0;
            } else {
                this.pageIndex = 0;
                this.thumbSlot = 0;
            }
            this.loadThumbnails();
        }
        this.pictureIndex = this.thumbSlot + this.pageIndex * 15;
    }

    /**
     * Before slot 0, the phone cursor goes to the previous page, or from page 0 to the last, and
     * lands on the last filled slot of the page loaded.
     */
    public void moveThumbBack() {
        if (this.thumbSlot < 0) {
            if (this.pageIndex <= 0) {
                if (this.lastPage > 0) {
                    this.pageIndex = this.lastPage;
                }
            } else {
                --this.pageIndex;
            }
            this.loadThumbnails();
            int n = 0;
            while (n < this.thumbnails.length) {
                if (this.thumbnails[n] != null) {
                    this.thumbSlot = n;
                }
                ++n;
            }
        }
        this.pictureIndex = this.thumbSlot + this.pageIndex * 15;
    }

    /**
     * Draws the current screen into a 132 by 176 area centred on (66, 88). Busy screens show
     * loading text and progress; the others show their content.
     */
    public void paintScreen(Graphics graphics) {
        // A pending clear blanks the whole area once, for screens that draw only part of it.
        if (this.needsClear) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 132, 176);
            graphics.setColor(0);
            this.needsClear = false;
        }
        switch (this.currentScreen) {
            case 9: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 132, 176);
                graphics.setColor(0);
                if (this.busy) {
                    graphics.drawString(this.loadingText, 66 - Font.getDefaultFont().stringWidth(this.loadingText) / 2, 88 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    this.drawProgress(graphics);
                    break;
                }
                this.drawThumbnails(this.thumbSlot, graphics);
                this.needsClear = true;
                break;
            }
            case 7: 
            case 8: 
            case 6: {
                if (this.currentScreen == 8) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    graphics.setColor(0);
                }
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 132, 176);
                graphics.setColor(0);
                // The logo is centred. logoImage is null when its file was missing.
                graphics.drawImage(this.logoImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 10: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 132, 176);
                graphics.setColor(0);
                if (this.wrappedText != null) {
                    // Wrapped text is centred on its widest line and raised by half a line height
                    // per line. With height 14 and 3 lines, drawing starts at y = 88 - 7 * 3 = 67.
                    graphics.drawString(this.wrappedText, 66 - Font.getDefaultFont().stringWidth(this.wrappedText) / 2, 88 - Font.getDefaultFont().getHeight() / 2 * this.lineCount, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.drawThumbnails(this.cursorIndex, graphics);
                }
                this.drawProgress(graphics);
                break;
            }
            case 11: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 132, 176);
                graphics.setColor(0);
                if (this.wrappedText != null) {
                    graphics.drawString(this.wrappedText, 66 - Font.getDefaultFont().stringWidth(this.wrappedText) / 2, 88 - Font.getDefaultFont().getHeight() / 2 * this.lineCount, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(this.loadingText, 66 - Font.getDefaultFont().stringWidth(this.loadingText) / 2, 88 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
                this.drawProgress(graphics);
                break;
            }
            case 13: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 132, 176);
                graphics.setColor(0);
                if (this.previewImage != null) {
                    graphics.drawImage(this.previewImage, 66 - this.previewImage.getWidth() / 2, 88 - this.previewImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                } else if (this.wrappedText != null) {
                    graphics.drawString(this.wrappedText, 66 - Font.getDefaultFont().stringWidth(this.wrappedText) / 2, 88 - Font.getDefaultFont().getHeight() / 2 * this.lineCount, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(this.loadingText, 66 - Font.getDefaultFont().stringWidth(this.loadingText) / 2, 88 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
                this.drawProgress(graphics);
                break;
            }
            case 12: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 132, 176);
                graphics.setColor(0);
                // The preview shows loading text until the picture is ready and busy is cleared.
                if (this.busy || this.previewImage == null) {
                    graphics.drawString(this.loadingText, 66 - Font.getDefaultFont().stringWidth(this.loadingText) / 2, 88 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    this.drawProgress(graphics);
                    break;
                }
                graphics.drawImage(this.previewImage, 66 - this.previewImage.getWidth() / 2, 88 - this.previewImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 50: 
            case 57: 
            case 47: 
            case 42: 
            case 49: 
            case 44: 
            case 41: 
            case 52: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 132, 176);
                graphics.setColor(0);
                if (this.wrappedText != null) {
                    graphics.drawString(this.wrappedText, 66 - Font.getDefaultFont().stringWidth(this.wrappedText) / 2, 88 - Font.getDefaultFont().getHeight() / 2 * this.lineCount, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(this.loadingText, 66 - Font.getDefaultFont().stringWidth(this.loadingText) / 2, 88 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
                this.drawProgress(graphics);
                break;
            }
            case 18: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 132, 176);
                graphics.setColor(0);
                if (this.wrappedText != null) {
                    graphics.drawString(this.wrappedText, 66 - Font.getDefaultFont().stringWidth(this.wrappedText) / 2, 88 - Font.getDefaultFont().getHeight() / 2 * this.lineCount, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(this.loadingText, 66 - Font.getDefaultFont().stringWidth(this.loadingText) / 2, 88 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
                this.drawProgress(graphics);
            }
        }
    }

    /**
     * Draws straight into the given Graphics without waiting for the canvas to repaint.
     */
    public void repaintScreen(Graphics graphics) {
        this.paintScreen(graphics);
    }

    /**
     * Reads n2 flags from record n of the store "PicUp", where a stored 0 means true. When the
     * store or record cannot be read, flag 0 is true and flags 1 and 2 are false, giving {true,
     * false, false} for three flags.
     */
    private boolean[] loadSelection(int n, int n2) {
        boolean[] blArray = new boolean[n2];
        try {
            RecordStore recordStore = RecordStore.openRecordStore("PicUp", false);
            byte[] byArray = recordStore.getRecord(n);
            int n3 = 0;
            while (n3 < n2) {
                if (byArray[n3] == 0) {
                    blArray[n3] = true;
                }
                ++n3;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            int n4 = 0;
            while (n4 < n2) {
                blArray[n4] = true;
                ++n4;
            }
            blArray[1] = false;
            if (blArray.length > 2) {
                blArray[2] = false;
            }
        }
        return blArray;
    }

    /**
     * Writes the flags to record n, storing true as 0 and false as 1. Failures are dropped.
     */
    private void saveSelection(boolean[] blArray, int n) {
        byte[] byArray = new byte[blArray.length];
        int n2 = 0;
        while (n2 < blArray.length) {
            byArray[n2] = blArray[n2] ? (byte)0 : (byte)1;
            ++n2;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("PicUp", true);
            // Adds one-byte records until record n exists. A new store gets one such record, which
            // setRecord then overwrites with all flags.
            while (recordStore.getNumRecords() < n) {
                recordStore.addRecord(byArray, 0, 1);
            }
            recordStore.setRecord(n, byArray, 0, byArray.length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            return;
        }
    }

    // The language file starts with its total length as a little-endian 16-bit value.
    private void loadLanguage(String string) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(new StringBuffer().append("lang/").append(string).append(".lng").toString());
            byte[] header = new byte[2];
            inputStream.read(header, 0, 2);
            // Header bytes 0x10, 0x02 give 0x0210 = 528, so 526 bytes follow. A short read leaves
            // languageData as it was.
            int n = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
            byte[] data = new byte[n];
            if (inputStream.read(data) == n) {
                languageData = data;
            }
            inputStream.close();
        }
        catch (Exception exception) {
        }
    }

    public static String getString(int n) {
        return PicUp.getLocalizedString(n, false);
    }

    // Looks up entry n in the language table; byte 0 selects the text encoding.
    public static String getLocalizedString(int n, boolean bl) {
        // String 7 is empty unless bl is true.
        if (n == 7 & !bl) {
            return "";
        }
        // Entry n's start and end offsets are little-endian pairs at (n + 1) * 2 + 1 and (n + 1) *
        // 2 + 3. For n = 0 the start comes from bytes 3 and 4, and the end from bytes 5 and 6.
        n = (n + 1) * 2;
        int n2 = (PicUp.languageData[n + 4] + 256) % 256 << 8 | (PicUp.languageData[n + 3] + 256) % 256;
        int n3 = (PicUp.languageData[n + 2] + 256) % 256 << 8 | (PicUp.languageData[n + 1] + 256) % 256;
        byte[] byArray = new byte[n2 - n3];
        System.arraycopy(PicUp.languageData, n3, byArray, 0, byArray.length);
        // Encoding 0 decodes with the platform default, 1 reads 16-bit little-endian characters,
        // and 2 reads UTF-8 through readUTF after a 2-byte length is prepended. Any other value
        // gives null.
        switch (PicUp.languageData[0]) {
            case 0: {
                return new String(byArray, 0, byArray.length);
            }
            case 1: {
                StringBuffer stringBuffer = new StringBuffer(byArray.length / 2);
                int n4 = 0;
                while (n4 < byArray.length - 1) {
                    // The second byte of each pair is the high half, so bytes 0x41, 0x00 give 'A'.
                    stringBuffer.append((char)((byArray[n4 + 1] + 256) % 256 << 8 | (byArray[n4] + 256) % 256));
                    n4 += 2;
                }
                return stringBuffer.toString();
            }
            case 2: {
                byte[] byArray2 = new byte[byArray.length + 2];
                byArray2[0] = (byte)(byArray.length >>> 8);
                byArray2[1] = (byte)byArray.length;
                System.arraycopy(byArray, 0, byArray2, 2, byArray.length);
                try {
                    return new DataInputStream(new ByteArrayInputStream(byArray2)).readUTF();
                }
                catch (Exception exception) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Static accessors that give other classes of the package access to private state of a PicUp.
     */
    static int getPageIndex(PicUp picUp) {
        return picUp.pageIndex;
    }

    static String[] getThumbPaths(PicUp picUp) {
        return picUp.thumbnailPaths;
    }

    static Image getErrorImage(PicUp picUp) {
        return picUp.errorImage;
    }

    /**
     * Stores the flag and returns the same value.
     */
    static boolean setThumbsLoaded(PicUp picUp, boolean bl) {
        picUp.thumbsLoaded = bl;
        return bl;
    }
}
