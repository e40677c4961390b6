/*
 * Runs the game's front end before play starts, as a state machine on the inherited state byte:
 * update draws the current state each frame and keyPressed moves between states. It covers
 * resource checks, the main menu, a zone list, options, help and notice pages, and LCDUI forms for
 * login, registration and role creation. Form submissions post requests through canvas.network,
 * and receiveData handles the replies by code, moving the state on and filling GameView and Unit
 * statics before handing off to canvas.loader. Typed credentials wait in pending fields until a
 * reply accepts them, and are then saved to the PLAYER record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Receives three kinds of callbacks: keyPressed, keyReleased and update from the screen loop,
 * commandAction and itemStateChanged from the forms it builds, and receiveData from the network
 * client. Every method that touches canvas needs enter to have run first, because that is where
 * the canvas reference is set; leave checks it for null because it may run earlier. All navigation
 * works by writing the inherited state byte, which both update and keyPressed switch on.
 */
public final class GameScreen extends Screen implements CommandListener, GameCallback, ItemStateListener {
    GameView canvas;
    /**
     * Set by main-menu entry 1 before connecting. When a zone is then confirmed, it sends the user
     * to the registration form instead of the login form. It is cleared either at that point or
     * when the zone list is left with key -7.
     */
    boolean registerMode;
    /**
     * Options-list paging: the option under the cursor is scrollTop + cursorRow. itemsPerPage is
     * set in initOptions from the screen height, so a 320-pixel-high screen gives 320 / 34 = 9
     * rows.
     */
    byte scrollTop;
    byte itemsPerPage;
    byte cursorRow;
    String[] optionNames;
    String[][] optionValues;
    byte optionCount;
    /**
     * Holds one selected value index per option row, in the same order as optionNames. It is
     * filled from the canvas settings when the options screen opens and written back only on
     * confirm, so leaving with -7 discards the edits.
     */
    byte[] optionSelections;
    /**
     * Frame counter, advanced once per update call. States with a timeout or a delayed step reset
     * it on entry and compare against it: 10 ticks before the resource checks, 20 for the
     * full-zone notice, 30 for the timeout notice, and 120000 / repaintInterval ticks for the
     * waiting screens.
     */
    int tickCounter;
    /**
     * Scroll offset passed to canvas.showText on the long-message screens. Key -1 lowers it but
     * never below zero, while -2 raises it with no upper bound here.
     */
    byte textScroll;
    /**
     * Map number read from reply 1002. It becomes the start map directly, or, when reloadPending
     * is set, is mapped to a fixed map and tile.
     */
    byte mapId;
    /**
     * Caption of the loading bar in states 9 and 13, or the server message shown in state 20.
     */
    String statusText;
    /**
     * Message shown in states 11 and 23. It comes either from a fixed string or from a UTF string
     * read out of a server reply.
     */
    String alertText;
    /**
     * Confirmed credentials, loaded from and saved to record 1 of the PLAYER record store. They
     * change only when reply 5, 9 or 685 accepts the pending values, or when reply 5 overwrites
     * the names with the ones the server returns.
     */
    String accountName;
    String password;
    String nickName;
    /**
     * Gender choice index sent in reply 47. It is preselected on the registration form when
     * registrationType is 1.
     */
    byte genderIndex;
    /**
     * 0 means the login form's first choice, where the typed name is stored as accountName; 1
     * means the second choice, stored as nickName. It decides which of the two saved names fills
     * the account field.
     */
    byte loginType;
    /**
     * Values typed into a form and sent to the server but not yet accepted. The reply handlers
     * copy them into the confirmed fields, so a rejected login never overwrites the saved record.
     */
    String pendingAccount;
    String pendingNickname;
    String pendingPassword;
    byte pendingLoginType;
    /**
     * Recreated by every form builder. commandAction compares commands by identity, so these
     * always refer to the commands of the most recently built form.
     */
    Command okCommand;
    Command backCommand;
    Form loginForm;
    TextField accountField;
    ChoiceGroup loginTypeGroup;
    TextField passwordField;
    ChoiceGroup rememberGroup;
    ChoiceGroup changePasswordGroup;
    TextField oldPasswordField;
    TextField newPasswordField;
    TextField confirmPasswordField;
    Form registerForm;
    TextField passportField;
    ChoiceGroup genderGroup;
    TextField registerPasswordField;
    TextField registerConfirmField;
    Form createRoleForm;
    TextField nicknameField;
    ChoiceGroup roleGenderGroup;
    /**
     * Set when the confirmed zone row lies in the second, duplicated half of the zone list. Reply
     * 1002 then replaces the server-sent map and position with fixed ones and clears the flag.
     * State 0 also clears it on every frame.
     */
    boolean reloadPending;
    /**
     * Number of rows in the zone list, twice the count the server sends, because rows n to 2n-1
     * repeat rows 0 to n-1. As a byte, the doubled count only fits for up to 63 zones.
     */
    byte serverCount;

    /**
     * Menu entry identifiers passed to canvas.setupLayout. keyPressed in state 0 acts on
     * canvas.actionIndex values 0 to 5 in this same order.
     */
    public byte[] menuItems = {0, 1, 2, 3, 4, 5};

    /**
     * Indices into canvas.images. They match the order in which the constructor adds paths to
     * imagePaths, so adding or reordering a path means updating these.
     */
    byte backgroundIndex;
    byte itemIconIndex;
    byte helpIconIndex;
    byte buttonIndex;
    byte frameIndex;
    byte arrowIndex;

    /**
     * helpTexts and notices hold one line per entry, read from help.bin. linesPerPage lines fit on
     * one page, and pageIndex and pageCount step through the pages with wraparound.
     */
    String[] helpTexts;
    String[] notices;
    byte linesPerPage;
    byte pageIndex;
    byte pageCount;

    /**
     * Zone-list paging: the highlighted row is listPageOffset + listCursor, and listCursor stays
     * below visibleRows. visibleRows is screenHeight / 60, which is 5 on a 320-pixel-high screen.
     */
    byte listPageOffset;
    byte listCursor;
    byte visibleRows;
    /**
     * When true, enter skips the option-store check and the resource checks and opens the main
     * menu directly.
     */
    public boolean loaded;

    /**
     * -1 when no registration is pending. 0 after reply 59, so state 23 then opens the
     * role-creation form. 1 after reply 47, so state 23 opens the registration form with nickname
     * and gender prefilled. Reply 1002 resets it to -1.
     */
    byte registrationType;

    /**
     * Sets defaults and queues six image paths for the base Screen to load. linesPerPage leaves 25
     * pixels and allows 22 per line, so a 320-pixel-high screen gives (320 - 25) / 22 = 13 lines.
     * Both page sizes are computed once, from GameView.screenHeight as it stands at construction.
     */
    public GameScreen() {
        this.scrollTop = 0;
        this.itemsPerPage = 0;
        this.cursorRow = 0;
        this.optionCount = 0;
        this.optionSelections = null;
        this.tickCounter = 0;
        this.textScroll = 0;
        this.mapId = 0;
        this.statusText = null;
        this.alertText = null;
        this.accountName = "";
        this.password = "";
        this.nickName = "";
        this.pendingAccount = "";
        this.pendingNickname = "";
        this.pendingPassword = "";
        this.reloadPending = false;
        this.serverCount = 0;
        this.backgroundIndex = 0;
        this.itemIconIndex = 1;
        this.helpIconIndex = 2;
        this.buttonIndex = 3;
        this.frameIndex = 4;
        this.arrowIndex = 5;
        this.linesPerPage = (byte)((GameView.screenHeight - 25) / 22);
        this.visibleRows = (byte)(GameView.screenHeight / 60);
        this.loaded = false;
        this.registrationType = -1;
        // The order of these paths fixes each image's position in canvas.images, which
        // backgroundIndex through arrowIndex rely on.
        super.imagePaths = new Vector<String>();
        super.imagePaths.addElement("/cover.png");
        super.imagePaths.addElement("/iconframe.png");
        super.imagePaths.addElement("/menu_2.png");
        super.imagePaths.addElement("/cursor.png");
        super.imagePaths.addElement("/frame.png");
        super.imagePaths.addElement("/arrow.png");

        this.loaded = false;
    }

    /**
     * Tests whether a record store exists by opening it without the create flag; any exception,
     * including the not-found one, counts as absent. The finally block closes a store that did
     * open. It also runs on the false path, where store is still null.
     */
    private static boolean recordStoreExists(final String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
        }
        catch (Exception e) {
            return false;
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception e) {}
        }
        return true;
    }

    /**
     * Stores the canvas that all later calls draw to and post through. On the first entry it makes
     * sure the OPTION3 store exists, either loading saved options or writing defaults. It then
     * moves to state 21, where update shows a loading bar for 10 ticks before the resource checks
     * run.
     */
    public final void enter(final GameView canvas) {
        this.canvas = canvas;
        this.canvas.splashScreen = null;
        if (this.loaded) {
            super.state = 0;
        }
        else {
            if (recordStoreExists("OPTION3")) {
                this.canvas.loadOptions();
            }
            else {
                this.canvas.resetOptions();
                this.canvas.saveOptions();
            }
            this.tickCounter = 0;
            super.state = 21;
        }
    }

    /**
     * Loads the saved login record, lays out the six-item main menu, and opens either the sound
     * prompt (state 22) or the main menu (state 0). For a 240-pixel-wide screen the three layout
     * values are 240/5 = 48, 240*42/100 = 100 and 240*64/100 = 153.
     */
    private void initGameView() {
        this.loadPlayerRecord();
        this.canvas.setupLayout((byte)6, (short)(GameView.screenWidth / 5), (short)(GameView.screenWidth * 42 / 100), (short)(GameView.screenWidth * 64 / 100), this.menuItems);
        this.tickCounter = 0;
        this.state = (byte)(GameView.soundEnabled ? 22 : 0);
    }

    /**
     * Shown from state 23 when registrationType is 0. The nickname field allows 8 characters, and
     * the exclusive choice group starts on its first entry. commandAction sends the role using the
     * pendingAccount and pendingPassword left by the last login or registration attempt.
     */
    private void showCreateRoleForm() {
        // Command type 4 is Command.OK and type 3 is Command.CANCEL; the last argument is the
        // priority.
        this.okCommand = new Command("\u786e\u5b9a", 4, 0);
        this.backCommand = new Command("\u8fd4\u56de", 3, 1);
        this.createRoleForm = new Form("\u521b\u5efa\u89d2\u8272");
        this.nicknameField = new TextField("\u6635   \u79f0\uff1a", "", 8, 0);
        (this.roleGenderGroup = new ChoiceGroup("\u6027   \u522b:", 1)).append("\u7537", null);
        this.roleGenderGroup.append("\u5973", null);
        this.roleGenderGroup.setSelectedIndex(0, true);
        this.createRoleForm.append(this.nicknameField);
        this.createRoleForm.append(this.roleGenderGroup);
        this.createRoleForm.addCommand(this.okCommand);
        this.createRoleForm.addCommand(this.backCommand);
        this.createRoleForm.setCommandListener(this);
        Display.getDisplay(this.canvas.app).setCurrent(this.createRoleForm);
    }

    /**
     * Prefills the account field from whichever saved name matches loginType. The password is
     * prefilled only when canvas.isBusy is set, and reply 5 copies that flag from the
     * remember-password checkbox. The form registers this screen as its item listener, so
     * switching the login type swaps both prefilled values.
     */
    private void showLoginForm() {
        this.okCommand = new Command("\u786e\u5b9a", 4, 0);
        this.backCommand = new Command("\u8fd4\u56de", 3, 1);
        this.loginForm = new Form("\u73a9\u5bb6\u767b\u5f55");
        // Appending to an empty StringBuffer leaves the value unchanged, and trim drops stray
        // spaces from the saved name. The field allows 16 characters with constraint 0,
        // TextField.ANY.
        this.accountField = new TextField("\u5e10\u53f7\u540d\u79f0:", new StringBuffer().append("").append(((this.loginType == 0) ? this.accountName : this.nickName).trim()).toString(), 16, 0);
        (this.loginTypeGroup = new ChoiceGroup("\u767b\u5f55\u65b9\u5f0f:", 1)).append("\u76db\u5927\u901a\u884c\u8bc1", null);
        this.loginTypeGroup.append("\u68a6\u5e7b\u4e16\u754c\u6635\u79f0", null);
        // The first choice is selected when loginType is 0 and the second when it is 1; an
        // exclusive group keeps exactly one selected.
        this.loginTypeGroup.setSelectedIndex(0, this.loginType == 0);
        this.loginTypeGroup.setSelectedIndex(1, this.loginType == 1);
        // 65536 is TextField.PASSWORD, so the entry is masked; it allows 10 characters.
        this.passwordField = new TextField("\u5bc6    \u7801:", new StringBuffer().append("").append(this.canvas.isBusy ? this.password : "").toString(), 10, 65536);
        (this.rememberGroup = new ChoiceGroup("", 2)).append("\u8bb0\u4f4f\u5bc6\u7801", null);
        this.rememberGroup.setSelectedIndex(0, this.canvas.isBusy);
        (this.changePasswordGroup = new ChoiceGroup("", 2)).append("\u4fee\u6539\u5bc6\u7801", null);
        // commandAction reads changePasswordGroup on every OK from the login form, so it is built
        // each time this form is built.
        this.changePasswordGroup.setSelectedIndex(0, false);
        this.oldPasswordField = new TextField("\u65e7\u5bc6\u7801:", "", 10, 65536);
        this.newPasswordField = new TextField("\u65b0\u5bc6\u7801:", "", 10, 65536);
        this.confirmPasswordField = new TextField("\u786e\u8ba4\u65b0\u5bc6\u7801:", "", 10, 65536);
        this.loginForm.append(this.loginTypeGroup);
        this.loginForm.append(this.accountField);
        this.loginForm.append(this.passwordField);
        this.loginForm.append(this.rememberGroup);
        this.loginForm.append("      ");
        this.loginForm.addCommand(this.okCommand);
        this.loginForm.addCommand(this.backCommand);
        this.loginForm.setCommandListener(this);
        this.loginForm.setItemStateListener(this);
        Display.getDisplay(this.canvas.app).setCurrent(this.loginForm);
    }

    /**
     * Builds the registration form. With registrationType 1, the nickname and gender items are
     * left off the form but still filled from pendingNickname and genderIndex, because
     * commandAction validates and sends their values either way. An informational StringItem is
     * shown in their place.
     */
    private void showRegisterForm() {
        this.okCommand = new Command("\u6ce8\u518c", 4, 0);
        this.backCommand = new Command("\u8fd4\u56de", 3, 1);
        this.registerForm = new Form("\u65b0\u73a9\u5bb6\u6ce8\u518c");
        this.passportField = new TextField("\u76db\u5927\u901a\u884c\u8bc1:", "", 16, 0);
        this.nicknameField = new TextField("\u68a6\u5e7b\u4e16\u754c\u6635\u79f0\uff1a", "", 8, 0);
        (this.genderGroup = new ChoiceGroup("\u6027   \u522b:", 1)).append("\u7537", null);
        this.genderGroup.append("\u5973", null);
        this.genderGroup.setSelectedIndex(0, true);
        this.registerPasswordField = new TextField("\u5bc6   \u7801:", "", 10, 65536);
        this.registerConfirmField = new TextField("\u786e   \u8ba4:", "", 10, 65536);
        this.registerForm.append(this.passportField);
        if (this.registrationType != 1) {
            this.registerForm.append(this.nicknameField);
            this.registerForm.append(this.genderGroup);
        }
        if (this.registrationType == 1) {
            this.nicknameField.setString(this.pendingNickname);
            this.genderGroup.setSelectedIndex(this.genderIndex, true);
            this.registerForm.append(new StringItem("\u66f4\u6362\u5bc6\u7801", "\u8bf7\u8f93\u5165\u901a\u884c\u8bc1\u5bc6\u7801\uff0c\u8be5\u5bc6\u7801\u5c06\u66ff\u6362\u60a8\u5728\u5185\u6d4b\u65f6\u4f7f\u7528\u7684\u5bc6\u7801\u3002"));
        }
        this.registerForm.append(this.registerPasswordField);
        this.registerForm.append(this.registerConfirmField);
        this.registerForm.addCommand(this.okCommand);
        this.registerForm.addCommand(this.backCommand);
        this.registerForm.setCommandListener(this);
        Display.getDisplay(this.canvas.app).setCurrent(this.registerForm);
    }

    /**
     * Shows a warning Alert for two seconds. Display.setCurrent with an Alert returns to the
     * displayable that was current once the alert closes, so the user goes back to the form.
     */
    private void showAlert(final String title, final String text) {
        final Alert alert = new Alert(title, text, null, AlertType.WARNING);
        alert.setTimeout(2000);
        Display.getDisplay(this.canvas.app).setCurrent(alert);
    }

    /**
     * Dispatches a server reply by its code. Codes that carry data wrap it in a DataInputStream
     * and must read fields in exactly the order the server wrote them. Any exception is printed
     * and swallowed, so a reply that fails midway keeps whatever fields and state were already
     * assigned. The finally block closes the streams in every case.
     */
    public final void receiveData(final int code, final byte[] data) {
        ByteArrayInputStream input = null;
        DataInputStream in = null;
        try {
            switch (code) {
                // Login accepted. The order matters: the pending credentials are committed and
                // saved to PLAYER before the server-supplied names overwrite accountName and
                // nickName, so the record keeps what the user typed.
                case 5: {
                    // Relies on rememberGroup having been built by showLoginForm. If it has not,
                    // the resulting exception is caught below and nothing else in this case runs.
                    this.canvas.isBusy = this.rememberGroup.isSelected(0);
                    this.canvas.saveOptions();
                    this.canvas.isLocked = true;
                    input = new ByteArrayInputStream(data);
                    in = new DataInputStream(input);
                    if (this.canvas.scriptPlayer != null) {
                        this.canvas.scriptPlayer.running = false;
                    }
                    this.loginType = this.pendingLoginType;
                    if (this.loginType == 0) {
                        this.accountName = this.pendingAccount;
                    }
                    else if (this.loginType == 1) {
                        this.nickName = this.pendingNickname;
                    }
                    this.password = this.pendingPassword;
                    this.savePlayerRecord();
                    // Fresh Units for the three party slots, filled later by reply 1002.
                    GameView.players[0] = new Unit();
                    GameView.players[1] = new Unit();
                    GameView.players[2] = new Unit();
                    // The session id read here is also passed to SyncClient.setSessionId below,
                    // after the two names.
                    GameView.sessionId = in.readInt();
                    this.accountName = in.readUTF();
                    this.nickName = in.readUTF();
                    in.close();
                    GameView.players[0].name = this.nickName;
                    SyncClient.setSessionId(GameView.sessionId);
                    // Builds the version-check payload, the client version string and the trimmed
                    // account name, and posts it as request 1001. State 13 then shows the loading
                    // bar until reply 1000 or a version reply arrives, or until the timeout moves
                    // to state 4.
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final DataOutputStream out = new DataOutputStream(bytes);
                    try {
                        out.writeUTF(GameView.version);
                        out.writeUTF(this.accountName.trim());
                        out.close();
                        bytes.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    this.canvas.network.post(1001, bytes.toByteArray());
                    this.tickCounter = 0;
                    this.statusText = "\u9a8c\u8bc1\u6e38\u620f\u7248\u672c...";
                    this.state = 13;
                    // Clears the event list, the message list and the selected NPC held on the
                    // shared game object.
                    GameView.game.eventList.removeAllElements();
                    GameView.game.messageList.removeAllElements();
                    GameView.game.selectedNpc = null;
                    break;
                }
                // Zone list. The server sends n entries, each a name, a URL and two shorts, and
                // the list is built twice as long. For n = 3, serverCount is 6: rows 0-2 are read,
                // and rows 3-5 copy them with a suffix on the name, playerIds set to -1 and the
                // same itemIds.
                case 521: {
                    input = new ByteArrayInputStream(data);
                    in = new DataInputStream(input);
                    this.serverCount = (byte)(in.readByte() * 2);
                    GameView.playerNames = new String[this.serverCount];
                    GameView.playerIds = new short[this.serverCount];
                    GameView.itemNames = new String[this.serverCount];
                    GameView.itemIds = new short[this.serverCount];
                    for (int i = 0; i < this.serverCount; ++i) {
                        // Second-half rows read first-half rows, which are already filled because
                        // i runs upward.
                        if (i >= this.serverCount / 2) {
                            GameView.playerNames[i] = new StringBuffer().append(GameView.playerNames[i - this.serverCount / 2]).append("(\u590d\u4f4d)").toString();
                            GameView.itemNames[i] = GameView.itemNames[i - this.serverCount / 2];
                            GameView.playerIds[i] = -1;
                            GameView.itemIds[i] = GameView.itemIds[i - this.serverCount / 2];
                        }
                        else {
                            GameView.playerNames[i] = in.readUTF();
                            final String url = in.readUTF();
                            // Keeps only the text after the scheme separator; keyPressed later
                            // passes it to SyncClient.setHost. With no separator, indexOf gives -1
                            // and the substring starts at index 2.
                            GameView.itemNames[i] = url.substring(url.indexOf("://") + 3);
                            // keyPressed treats a row as full when playerIds is greater than or
                            // equal to itemIds. update shows twice the playerIds value as the
                            // online figure.
                            GameView.playerIds[i] = in.readShort();
                            GameView.itemIds[i] = in.readShort();
                        }
                    }
                    // The selection restarts at the top row each time the list arrives, and state
                    // 17 then shows it.
                    this.listCursor = 0;
                    this.listPageOffset = 0;
                    this.state = 17;
                    break;
                }
                // Version accepted: saves the options and calls initGameView, which reloads the
                // PLAYER record saved by reply 5 and opens the sound prompt or the menu.
                case 1000: {
                    this.canvas.saveOptions();
                    this.initGameView();
                    break;
                }
                // Full character and world snapshot, read strictly in sequence: resource version,
                // a flag, quest records, map and position, account value, unit 0, inventory,
                // avatar image, finished quests, active events, party units, counters and points,
                // then an optional pet block. It ends by handing control to canvas.loader.
                case 1002: {
                    this.registrationType = -1;
                    input = new ByteArrayInputStream(data);
                    in = new DataInputStream(input);
                    this.canvas.resourceVersion = in.readShort();
                    GameView.game.flagEnabled = (in.readByte() == 1);
                    this.canvas.questBook = new EventManager(this.canvas);
                    final short questCount = in.readShort();
                    for (int i = 0; i < questCount; ++i) {
                        final short questId = in.readShort();
                        final byte kind = in.readByte();
                        this.canvas.questBook.records.addElement(new Point(questId, kind));
                    }
                    this.mapId = in.readByte();
                    this.canvas.zoneX = GameView.scaleUp(in.readShort());
                    this.canvas.zoneY = GameView.scaleUp(in.readShort());
                    GameView.players[0].accountValue = in.readInt();
                    GameView.loadUnit(in, 0);
                    // The inventory is reset to 24 empty slots, marked by id -1, before filling,
                    // so slots from slotCount up stay empty.
                    Unit.slotCount = 0;
                    Unit.maxSlots = 24;
                    Unit.slotIds = new short[Unit.maxSlots];
                    Unit.slotCounts = new byte[Unit.maxSlots];
                    for (int i = 0; i < Unit.maxSlots; ++i) {
                        Unit.slotIds[i] = -1;
                    }
                    final short entryCount = in.readShort();
                    // Entries beyond the capacity are read but dropped
                    for (int min = Math.min(entryCount, Unit.maxSlots), i = 0; i < entryCount; ++i) {
                        final short itemId = in.readShort();
                        final byte count = in.readByte();
                        if (i < min) {
                            Unit.slotIds[i] = itemId;
                            Unit.slotCounts[i] = count;
                            ++Unit.slotCount;
                        }
                    }
                    // The avatar arrives as a length-prefixed image, decoded by Image.createImage.
                    // An undecodable image throws, and the rest of this reply is skipped.
                    final byte[] avatar = new byte[in.readShort()];
                    in.readFully(avatar, 0, avatar.length);
                    GameView.game.avatarImage = Image.createImage(avatar, 0, avatar.length);
                    final short doneCount = in.readShort();
                    for (int i = 0; i < doneCount; ++i) {
                        this.canvas.questBook.markDone(in.readShort());
                    }
                    final short activeCount = in.readShort();
                    for (int i = 0; i < activeCount; ++i) {
                        // Each active event arrives as a length-prefixed byte block, wrapped in a
                        // ResourceHeader.
                        final byte[] header = new byte[in.readShort()];
                        in.readFully(header, 0, header.length);
                        this.canvas.questBook.activateEvent(new ResourceHeader(header));
                    }
                    if (GameView.useRecordStore) {
                        // Reads nothing from the stream, so it does not shift the order of the
                        // fields that follow.
                        this.canvas.loadResourceTable();
                    }
                    // Party members follow: one shared active flag, a count, then for each member
                    // a name and unit data loaded into players[i + 1]. Reply 5 assigned Units to
                    // indices 0 to 2.
                    final byte activeFlag = in.readByte();
                    final byte unitCount = in.readByte();
                    if (unitCount > 0) {
                        for (int i = 0; i < unitCount; ++i) {
                            GameView.players[i + 1].name = in.readUTF();
                            if (activeFlag == 1) {
                                GameView.players[i + 1].isActive = true;
                            }
                            GameView.loadUnit(in, i + 1);
                        }
                    }
                    // All three slots are marked initialized, whether or not the reply held
                    // members for them.
                    for (int i = 0; i < 3; ++i) {
                        GameView.players[i].slotIndex = (byte)i;
                        GameView.players[i].initialized = true;
                    }
                    GameView.players[0].primaryCounter = in.readInt();
                    GameView.players[0].secondaryCounter = in.readInt();
                    GameView.players[0].isActive = true;
                    GameView.players[0].primaryPoints = in.readShort();
                    GameView.players[0].secondaryPoints = in.readShort();
                    GameView.players[0].optionFlag = (in.readByte() == 1);
                    // Optional pet block, present only when this byte is 1. Its stat text is taken
                    // from players[1].
                    Unit.hasCustomName = (in.readByte() == 1);
                    if (Unit.hasCustomName) {
                        Unit.petName = in.readUTF();
                        Unit.petKind = in.readByte();
                        Unit.petSex = in.readByte();
                        Unit.petLevel = in.readByte();
                        Unit.rateHp = in.readByte();
                        Unit.rateMp = in.readByte();
                        Unit.rateAtk = in.readByte();
                        Unit.rateDef = in.readByte();
                        Unit.rateSpd = in.readByte();
                        Unit.rateLuck = in.readByte();
                        Unit.statText = GameView.players[1].statText();
                        Unit.shrinkCap();
                    }
                    // Normal path: the map from the reply becomes the current map, and the loader
                    // takes over with this screen as the caller.
                    if (!this.reloadPending) {
                        GameView.game.currentMap = this.mapId;
                        this.canvas.loader.enter(this, GameView.game, false, true);
                        break;
                    }
                    // Duplicated zone rows: the map becomes 1 when mapId is below 9, otherwise 9,
                    // or 57 when mapId is 57 or 58. The position becomes a fixed tile on a
                    // 30-column grid. Tile 624 is column 24, row 20, and tile 806 is column 26,
                    // row 26; each is multiplied by the tile size in pixels.
                    int tile = 624;
                    GameView.game.currentMap = (this.mapId < 9) ? 1 : 9;
                    if (this.mapId == 57 || this.mapId == 58) {
                        GameView.game.currentMap = 57;
                        tile = 806;
                    }
                    this.canvas.zoneX = (short)(tile % 30 * TileLayer.tileWidth);
                    this.canvas.zoneY = (short)(tile / 30 * TileLayer.tileHeight);
                    this.reloadPending = false;
                    this.canvas.loader.enter(this, GameView.game, false, true);
                    break;
                }
                // Server notice about the login. State 20 shows it, and the select keys reopen the
                // login form.
                case 533: {
                    input = new ByteArrayInputStream(data);
                    in = new DataInputStream(input);
                    this.statusText = in.readUTF();
                    this.state = 20;
                    break;
                }
                // Sends the screen to the timeout notice in state 4.
                case 999: {
                    this.tickCounter = 0;
                    this.state = 4;
                    break;
                }
                // Fixed error message; state 11 returns to the menu on confirm.
                case 41: {
                    this.alertText = "\u6ce8\u518c\u6240\u9700\u56fe\u7247\u51fa\u9519!";
                    this.textScroll = 0;
                    this.state = 11;
                    break;
                }
                // Message replies that also accept the pending credentials. Unlike reply 5, the
                // type and all three pending values are committed together, then saved.
                case 9:
                case 685: {
                    input = new ByteArrayInputStream(data);
                    in = new DataInputStream(input);
                    this.alertText = in.readUTF();
                    this.textScroll = 0;
                    this.loginType = this.pendingLoginType;
                    this.accountName = this.pendingAccount;
                    this.nickName = this.pendingNickname;
                    this.password = this.pendingPassword;
                    this.savePlayerRecord();
                    this.state = 11;
                    break;
                }
                // The string in the reply is read only to consume it. The fixed prompt and
                // registrationType 0 make state 23 open the role-creation form.
                case 59: {
                    input = new ByteArrayInputStream(data);
                    in = new DataInputStream(input);
                    in.readUTF();
                    this.alertText = "\u60a8\u9700\u8981\u6ce8\u518c\u4e00\u4e2a\u68a6\u5e7b\u4e16\u754c\u7684\u6635\u79f0\uff0c\u6309\u786e\u8ba4\u952e\u540e\u5f00\u59cb\u6ce8\u518c!";
                    this.textScroll = 0;
                    this.registrationType = 0;
                    this.state = 23;
                    break;
                }
                // Version rejected: state 14 offers to update or exit.
                case 4000:
                case 4001: {
                    this.alertText = "\u6e38\u620f\u7248\u672c\u9700\u8981\u66f4\u65b0";
                    this.state = 14;
                    break;
                }
                case 417: {
                    this.alertText = "\u53d6\u6570\u636e\u51fa\u9519!";
                    this.textScroll = 0;
                    this.state = 11;
                    break;
                }
                // Registration prompt carrying a gender index and a message. registrationType 1
                // makes state 23 open the registration form with that gender preselected.
                case 47: {
                    input = new ByteArrayInputStream(data);
                    in = new DataInputStream(input);
                    this.genderIndex = in.readByte();
                    this.alertText = in.readUTF();
                    this.textScroll = 0;
                    this.registrationType = 1;
                    this.state = 23;
                    break;
                }
                // Server message shown in state 11, which returns to the menu on confirm.
                case 49: {
                    input = new ByteArrayInputStream(data);
                    in = new DataInputStream(input);
                    this.alertText = in.readUTF();
                    this.textScroll = 0;
                    this.state = 11;
                    break;
                }
                // Same handling as reply 49: show the server text in state 11.
                case 45: {
                    input = new ByteArrayInputStream(data);
                    in = new DataInputStream(input);
                    this.alertText = in.readUTF();
                    this.textScroll = 0;
                    this.state = 11;
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (input != null) {
                    input.close();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs when the login-type choice changes. The account field switches to the saved name for
     * that type. The password is refilled only if remember-password (canvas.isBusy) is on and the
     * saved name for that type is not blank, so a blank account never shows the stored password.
     */
    public final void itemStateChanged(final Item item) {
        if (item.equals(this.loginTypeGroup)) {
            final int selectedIndex = this.loginTypeGroup.getSelectedIndex();
            this.accountField.setString((selectedIndex == 0) ? this.accountName : this.nickName);
            this.passwordField.setString(this.canvas.isBusy && ((selectedIndex == 0) ? this.accountName : this.nickName).trim().length() != 0 ? this.password : "");
        }
    }

    /**
     * Handles OK and Back on the three forms, told apart by the identity of the Displayable. Each
     * submit validates first and, on failure, returns with an alert and leaves the form up. On
     * success it switches the display back to the canvas in state 9, so update shows the loading
     * bar, then posts the request. Back returns to the main menu.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (displayable == this.loginForm) {
            if (command == this.okCommand) {
                // Change-password path: the account and all three password fields must be
                // non-blank after trimming, and the new password must be typed the same twice. A
                // mismatch clears both new-password fields.
                if (this.changePasswordGroup.isSelected(0)) {
                    if (this.accountField.getString().trim().length() == 0 || this.oldPasswordField.getString().trim().length() == 0 || this.newPasswordField.getString().trim().length() == 0 || this.confirmPasswordField.getString().trim().length() == 0) {
                        final Alert alert = new Alert("\u9519\u8bef", "\u4e0d\u80fd\u6709\u7a7a\u9879\u3002", null, AlertType.WARNING);
                        alert.setTimeout(2000);
                        Display.getDisplay(this.canvas.app).setCurrent(alert);
                        return;
                    }
                    if (!this.newPasswordField.getString().equals(this.confirmPasswordField.getString())) {
                        final Alert alert = new Alert("\u9519\u8bef", "\u4e24\u6b21\u8f93\u5165\u7684\u65b0\u5bc6\u7801\u4e0d\u540c,\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", null, AlertType.WARNING);
                        alert.setTimeout(2000);
                        this.newPasswordField.setString("");
                        this.confirmPasswordField.setString("");
                        Display.getDisplay(this.canvas.app).setCurrent(alert);
                        return;
                    }
                    this.statusText = "\u6b63\u5728\u4fee\u6539...";
                    this.tickCounter = 0;
                    this.state = 9;
                    Display.getDisplay(this.canvas.app).setCurrent(this.canvas);
                    // Request 532 carries the account, the old password and the new password, each
                    // trimmed.
                    try {
                        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        final DataOutputStream out = new DataOutputStream(bytes);
                        out.writeUTF(this.accountField.getString().trim());
                        out.writeUTF(this.oldPasswordField.getString().trim());
                        out.writeUTF(this.newPasswordField.getString().trim());
                        out.close();
                        this.canvas.network.post(532, bytes.toByteArray());
                        out.close();
                        bytes.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                // Values are checked after trimming, so spaces-only input counts as empty.
                if (this.accountField.getString().trim().length() == 0 || this.passwordField.getString().trim().length() == 0) {
                    final Alert alert = new Alert("\u9519\u8bef", "\u4e0d\u80fd\u6709\u7a7a\u9879\u3002", null, AlertType.WARNING);
                    alert.setTimeout(2000);
                    Display.getDisplay(this.canvas.app).setCurrent(alert);
                    return;
                }
                this.statusText = "\u9a8c\u8bc1\u73a9\u5bb6\u8eab\u4efd...";
                this.tickCounter = 0;
                this.state = 9;
                Display.getDisplay(this.canvas.app).setCurrent(this.canvas);
                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final DataOutputStream out = new DataOutputStream(bytes);
                    // The selected login type decides whether the typed name goes to
                    // pendingAccount or pendingNickname; the password always goes to
                    // pendingPassword. They are stored as typed and trimmed only when written.
                    final byte pendingLoginType = (byte)this.loginTypeGroup.getSelectedIndex();
                    this.pendingLoginType = pendingLoginType;
                    switch (pendingLoginType) {
                        case 0: {
                            this.pendingAccount = this.accountField.getString();
                            this.pendingPassword = this.passwordField.getString();
                            break;
                        }
                        case 1: {
                            this.pendingNickname = this.accountField.getString();
                            this.pendingPassword = this.passwordField.getString();
                            break;
                        }
                    }
                    // Request 4 payload: type byte, name, password. Reply 5 commits these pending
                    // values on success.
                    out.writeByte(pendingLoginType);
                    switch (this.pendingLoginType) {
                        case 0: {
                            out.writeUTF(this.pendingAccount.trim());
                            break;
                        }
                        case 1: {
                            out.writeUTF(this.pendingNickname.trim());
                            break;
                        }
                    }
                    out.writeUTF(this.pendingPassword.trim());
                    out.close();
                    this.canvas.network.post(4, bytes.toByteArray());
                    out.close();
                    bytes.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (command == this.backCommand) {
                this.state = 0;
                Display.getDisplay(this.canvas.app).setCurrent(this.canvas);
            }
        }
        else if (displayable == this.registerForm) {
            // Each empty field raises its own alert and clears only itself. The checks run in form
            // order, so the first empty field is the one reported.
            if (command == this.okCommand) {
                if (this.passportField.getString().trim().length() == 0) {
                    this.showAlert("\u9519\u8bef", "\u4e0d\u80fd\u6709\u7a7a\u9879,\u8bf7\u91cd\u65b0\u8f93\u5165\u3002");
                    this.passportField.setString("");
                    return;
                }
                // With registrationType 1 the nickname field is not on the form but was prefilled,
                // so this check passes whenever pendingNickname was not blank.
                if (this.nicknameField.getString().trim().length() == 0) {
                    this.showAlert("\u9519\u8bef", "\u4e0d\u80fd\u6709\u7a7a\u9879,\u8bf7\u91cd\u65b0\u8f93\u5165\u3002");
                    this.nicknameField.setString("");
                    return;
                }
                if (this.registerPasswordField.getString().trim().length() == 0) {
                    this.showAlert("\u9519\u8bef", "\u4e0d\u80fd\u6709\u7a7a\u9879,\u8bf7\u91cd\u65b0\u8f93\u5165\u3002");
                    this.registerPasswordField.setString("");
                    return;
                }
                if (this.registerConfirmField.getString().trim().length() == 0) {
                    this.showAlert("\u9519\u8bef", "\u4e0d\u80fd\u6709\u7a7a\u9879,\u8bf7\u91cd\u65b0\u8f93\u5165\u3002");
                    this.registerConfirmField.setString("");
                    return;
                }
                if (!this.registerPasswordField.getString().equals(this.registerConfirmField.getString())) {
                    final Alert alert = new Alert("\u9519\u8bef", "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u540c,\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", null, AlertType.WARNING);
                    alert.setTimeout(2000);
                    this.registerPasswordField.setString("");
                    this.registerConfirmField.setString("");
                    Display.getDisplay(this.canvas.app).setCurrent(alert);
                    return;
                }
                // Runs after the empty check, so validateAccount always receives at least one
                // character.
                if (!this.validateAccount(this.passportField.getString().trim())) {
                    this.passportField.setString("");
                    return;
                }
                this.statusText = "\u6ce8\u518c\u4e2d...";
                this.tickCounter = 0;
                this.state = 9;
                Display.getDisplay(this.canvas.app).setCurrent(this.canvas);
                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final DataOutputStream out = new DataOutputStream(bytes);
                    // Request 8 payload: type (1 when answering a registrationType 1 prompt, else
                    // 0), account, nickname, password and gender index. All are kept as pending
                    // values so that reply 9 or 685 can commit them.
                    this.pendingLoginType = (byte)((this.registrationType == 1) ? 1 : 0);
                    this.pendingAccount = this.passportField.getString().trim();
                    this.pendingNickname = this.nicknameField.getString().trim();
                    this.pendingPassword = this.registerPasswordField.getString().trim();
                    out.writeByte(this.pendingLoginType);
                    out.writeUTF(this.pendingAccount);
                    out.writeUTF(this.pendingNickname);
                    out.writeUTF(this.pendingPassword);
                    out.writeByte(this.genderGroup.getSelectedIndex());
                    out.close();
                    this.canvas.network.post(8, bytes.toByteArray());
                    out.close();
                    bytes.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (command == this.backCommand) {
                this.state = 0;
                Display.getDisplay(this.canvas.app).setCurrent(this.canvas);
            }
        }
        else if (displayable == this.createRoleForm) {
            if (command == this.backCommand) {
                this.state = 0;
                Display.getDisplay(this.canvas.app).setCurrent(this.canvas);
            }
            else if (command == this.okCommand) {
                if (this.nicknameField.getString().trim().length() == 0) {
                    final Alert alert = new Alert("\u9519\u8bef", "\u4e0d\u80fd\u6709\u7a7a\u9879\u3002", null, AlertType.WARNING);
                    alert.setTimeout(2000);
                    Display.getDisplay(this.canvas.app).setCurrent(alert);
                    return;
                }
                this.statusText = "\u6b63\u5728\u521b\u5efa\u89d2\u8272...";
                this.tickCounter = 0;
                this.state = 9;
                Display.getDisplay(this.canvas.app).setCurrent(this.canvas);
                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final DataOutputStream out = new DataOutputStream(bytes);
                    out.writeUTF(this.pendingAccount);
                    out.writeUTF(this.nicknameField.getString().trim());
                    out.writeUTF(this.pendingPassword);
                    out.writeByte(this.roleGenderGroup.getSelectedIndex());
                    out.close();
                    this.canvas.network.post(684, bytes.toByteArray());
                    this.pendingNickname = this.nicknameField.getString().trim();
                    out.close();
                    bytes.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Accepts 4 to 16 characters of lowercase ASCII letters and digits, starting with a letter.
     * The checks stop at the first failure, each with its own alert: "abc1" passes, "1abc" and
     * "Abcd" fail the first-letter check, "abc" is too short, "ab_c" fails the character check.
     * The string must not be empty.
     */
    private boolean validateAccount(final String account) {
        final char first = account.charAt(0);
        if (first < 'a' || first > 'z') {
            this.showAlert("\u9519\u8bef", "\u5e10\u53f7\u9996\u5b57\u6bcd\u9700\u4e3a\u5c0f\u5199\u82f1\u6587\u5b57\u6bcd\u3002");
            return false;
        }
        if (account.length() < 4) {
            this.showAlert("\u9519\u8bef", "\u5e10\u53f7\u957f\u5ea6\u8fc7\u77ed\u3002");
            return false;
        }
        if (account.length() > 16) {
            this.showAlert("\u9519\u8bef", "\u5e10\u53f7\u957f\u5ea6\u8fc7\u957f\u3002");
            return false;
        }
        if (!isAlphanumeric(account)) {
            this.showAlert("\u9519\u8bef", "\u5e10\u53f7\u75314\uff0d16\u4f4d\u5c0f\u5199\u82f1\u6587\u5b57\u6bcd\u3001\u6570\u5b57\u7ec4\u6210\u3002");
            return false;
        }
        return true;
    }

    /**
     * Returns true for an empty string, because the loop never runs.
     */
    private static boolean isAlphanumeric(final String text) {
        for (int length = text.length(), i = 0; i < length; ++i) {
            final char c = text.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'z')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Frees the images loaded for this screen. The null check covers a leave that comes before any
     * enter.
     */
    public final void leave() {
        if (this.canvas != null) {
            this.canvas.releaseImages();
        }
    }

    /**
     * Handles a key according to the current state. Keys -1 and -2 move up and down or scroll, -3
     * and -4 lower and raise values, -5 and -6 confirm, and -7 goes back or exits. update also
     * calls this with -5 or -6 to advance timed and auto-dismissed screens.
     */
    public final void keyPressed(final int key) {
        switch (super.state) {
            case 0: {
                switch (key) {
                    // In the main menu, -7 requests exit directly, whatever entry is selected.
                    case -7: {
                        this.canvas.exitRequested = true;
                        break;
                    }
                    case -5:
                    case -6: {
                        switch (this.canvas.actionIndex) {
                            case 0: {
                                // Entries 0 and 1 both fetch the zone list; entry 1 first sets
                                // registerMode, so the chosen zone leads to registration.
                                this.connectServer();
                                break;
                            }
                            case 1: {
                                this.registerMode = true;
                                this.connectServer();
                                break;
                            }
                            case 2: {
                                // Opens the options screen by mapping the canvas settings into
                                // selection indices. Scroll speed is stored as a multiple of 5: a
                                // speed of 10 becomes index 10/5 - 1 = 1, and confirm maps it back
                                // as (1 + 1) * 5 = 10.
                                this.cursorRow = 0;
                                this.initOptions();
                                if (GameView.soundEnabled) {
                                    this.optionSelections[5] = this.canvas.volume;
                                }
                                this.optionSelections[2] = this.canvas.networkMode;
                                this.optionSelections[0] = (byte)(this.canvas.scrollSpeed / 5 - 1);
                                this.optionSelections[1] = this.canvas.layoutMode;
                                GameView.textShadows = (this.canvas.layoutMode == 2);
                                this.optionSelections[3] = this.canvas.otherPlayersOption;
                                this.optionSelections[4] = this.canvas.worldChatOption;
                                this.state = 5;
                                break;
                            }
                            case 3: {
                                // Page count is the ceiling of line count over linesPerPage: 30
                                // lines at 13 per page gives 2 full pages plus 1 partial page, so
                                // 3.
                                this.pageIndex = 0;
                                this.pageCount = (byte)(this.helpTexts.length / this.linesPerPage);
                                if (this.helpTexts.length % this.linesPerPage > 0) {
                                    ++this.pageCount;
                                }
                                this.state = 6;
                                break;
                            }
                            case 4: {
                                this.pageIndex = 0;
                                this.pageCount = (byte)(this.notices.length / this.linesPerPage);
                                if (this.notices.length % this.linesPerPage > 0) {
                                    ++this.pageCount;
                                }
                                this.state = 7;
                                break;
                            }
                            case 5: {
                                this.canvas.exitRequested = true;
                                break;
                            }
                        }
                        break;
                    }
                    case -4: {
                        // The left and right keys start a rotation in the canvas; keyReleased
                        // cancels it.
                        this.canvas.startRotation((byte)1);
                        break;
                    }
                    case -3: {
                        this.canvas.startRotation((byte)0);
                        break;
                    }
                }
                break;
            }
            // Zone list. Confirm refuses a full zone by going to state 18. Otherwise it points
            // SyncClient at the zone's host and opens the registration or login form. Rows in the
            // second half set reloadPending for reply 1002.
            case 17: {
                switch (key) {
                    case -7: {
                        this.registerMode = false;
                        this.state = 0;
                        break;
                    }
                    case -5:
                    case -6: {
                        if (this.listPageOffset + this.listCursor >= this.serverCount / 2) {
                            this.reloadPending = true;
                            if (GameView.playerIds[this.listPageOffset + this.listCursor] >= GameView.itemIds[this.listPageOffset + this.listCursor]) {
                                this.tickCounter = 0;
                                this.state = 18;
                                return;
                            }
                        }
                        else {
                            this.reloadPending = false;
                            if (GameView.playerIds[this.listPageOffset + this.listCursor] >= GameView.itemIds[this.listPageOffset + this.listCursor]) {
                                this.tickCounter = 0;
                                this.state = 18;
                                return;
                            }
                        }
                        SyncClient.setHost(GameView.itemNames[this.listPageOffset + this.listCursor]);
                        if (this.registerMode) {
                            this.registerMode = false;
                            this.showRegisterForm();
                            break;
                        }
                        this.showLoginForm();
                        break;
                    }
                    case -1: {
                        // Moving above the first visible row scrolls the window up by one,
                        // stopping at the top.
                        --this.listCursor;
                        if (this.listCursor < 0) {
                            this.listCursor = 0;
                            --this.listPageOffset;
                            if (this.listPageOffset < 0) {
                                this.listPageOffset = 0;
                            }
                        }
                        break;
                    }
                    case -2: {
                        // Moving down stops at the last row. Past the last visible row, the cursor
                        // stays put and the window scrolls by one while rows remain below; with 5
                        // visible rows and 6 rows, the offset can only go from 0 to 1.
                        if (this.listPageOffset + this.listCursor + 1 >= GameView.playerNames.length) {
                            return;
                        }
                        ++this.listCursor;
                        if (this.listCursor >= this.visibleRows) {
                            this.listCursor = (byte)(this.visibleRows - 1);
                            if (this.listPageOffset < GameView.playerNames.length - this.visibleRows) {
                                ++this.listPageOffset;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Index of the option row under the cursor.
                final byte option = (byte)(this.scrollTop + this.cursorRow);
                switch (key) {
                    case -5:
                    case -6: {
                        this.cursorRow = 0;
                        // Writes all edits back to the canvas and saves them; the case then falls
                        // through to -7.
                        if (GameView.soundEnabled) {
                            this.canvas.volume = this.optionSelections[5];
                        }
                        this.canvas.networkMode = this.optionSelections[2];
                        this.canvas.scrollSpeed = (byte)((this.optionSelections[0] + 1) * 5);
                        this.canvas.layoutMode = this.optionSelections[1];
                        GameView.textShadows = (this.canvas.layoutMode == 2);
                        this.canvas.otherPlayersOption = this.optionSelections[3];
                        this.canvas.worldChatOption = this.optionSelections[4];
                        this.canvas.saveOptions();
                    }
                    // Confirming saves the options, then leaves like cancel
                    case -7: {
                        this.state = 0;
                        break;
                    }
                    // Lowering a value stops at 0; rows 3 and 4 have two states and are set
                    // directly. Volume changes only when sound is on, since row 5 exists only
                    // then.
                    case -3: {
                        switch (option) {
                            case 0: {
                                --this.optionSelections[0];
                                if (this.optionSelections[0] < 0) {
                                    this.optionSelections[0] = 0;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                --this.optionSelections[1];
                                if (this.optionSelections[1] < 0) {
                                    this.optionSelections[1] = 0;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                --this.optionSelections[2];
                                if (this.optionSelections[2] < 0) {
                                    this.optionSelections[2] = 0;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                this.optionSelections[3] = 0;
                                break;
                            }
                            case 4: {
                                this.optionSelections[4] = 0;
                                break;
                            }
                            case 5: {
                                if (GameView.soundEnabled) {
                                    --this.optionSelections[5];
                                    if (this.optionSelections[5] < 0) {
                                        this.optionSelections[5] = 0;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Raising a value stops at a ceiling: 2 for rows 0 and 1, the last index of
                    // optionValues[2] for row 2, and 3 for volume.
                    case -4: {
                        switch (option) {
                            case 0: {
                                ++this.optionSelections[0];
                                if (this.optionSelections[0] > 2) {
                                    this.optionSelections[0] = 2;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                ++this.optionSelections[1];
                                if (this.optionSelections[1] > 2) {
                                    this.optionSelections[1] = 2;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                ++this.optionSelections[2];
                                if (this.optionSelections[2] > this.optionValues[2].length - 1) {
                                    this.optionSelections[2] = (byte)(this.optionValues[2].length - 1);
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                this.optionSelections[3] = 1;
                                break;
                            }
                            case 4: {
                                this.optionSelections[4] = 1;
                                break;
                            }
                            case 5: {
                                if (GameView.soundEnabled) {
                                    ++this.optionSelections[5];
                                    if (this.optionSelections[5] > 3) {
                                        this.optionSelections[5] = 3;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Above the first row of a page, the cursor moves to the last row of the
                    // previous page (or stays at 0 on the first page). scrollTop then drops by a
                    // page, floored at 0.
                    case -1: {
                        --this.cursorRow;
                        if (this.cursorRow < 0) {
                            this.cursorRow = (byte)((this.scrollTop > 0) ? (this.itemsPerPage - 1) : 0);
                            this.scrollTop -= this.itemsPerPage;
                            if (this.scrollTop < 0) {
                                this.scrollTop = 0;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Moves down unless on the last option. Reaching a multiple of itemsPerPage
                    // starts the next page, with scrollTop clamped to optionCount - 1.
                    case -2: {
                        if (option < this.optionCount - 1) {
                            ++this.cursorRow;
                        }
                        if (this.cursorRow % this.itemsPerPage != 0) {
                            break;
                        }
                        this.cursorRow = 0;
                        this.scrollTop += this.itemsPerPage;
                        if (this.scrollTop >= this.optionCount - 1) {
                            this.scrollTop = (byte)(this.optionCount - 1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Update-required screen: both soft keys post request 516 and end the app. Key -6
            // first asks the platform to open GameView.jadUrl, and exitRequested is set in finally
            // even if that request fails.
            case 14: {
                switch (key) {
                    case -7: {
                        this.canvas.network.post(516, null);
                        this.canvas.exitRequested = true;
                        break;
                    }
                    case -6: {
                        try {
                            this.canvas.network.post(516, null);
                            this.canvas.app.platformRequest(GameView.jadUrl);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        finally {
                            this.canvas.exitRequested = true;
                        }
                        break;
                    }
                    case -5:
                    case -2: {
                        ++this.textScroll;
                        break;
                    }
                    case -1: {
                        --this.textScroll;
                        if (this.textScroll < 0) {
                            this.textScroll = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Waiting for a reply: keys are ignored, and update handles the timeout.
            case 9: {
                break;
            }
            // Any key during the initial loading bar starts the resource checks early.
            case 21: {
                this.loadResources();
                break;
            }
            case 20: {
                switch (key) {
                    case -5:
                    case -6: {
                        this.showLoginForm();
                        break;
                    }
                }
                break;
            }
            // Sound prompt: -6 turns sound on and -7 turns it off; both then show the menu.
            case 22: {
                switch (key) {
                    case -7: {
                        GameView.soundEnabled = false;
                        this.state = 0;
                        break;
                    }
                    case -6: {
                        GameView.soundEnabled = true;
                        this.state = 0;
                        break;
                    }
                    case -5:
                    case -2: {
                        ++this.textScroll;
                        break;
                    }
                    case -1: {
                        --this.textScroll;
                        if (this.textScroll < 0) {
                            this.textScroll = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Help pages wrap around in both directions.
            case 6: {
                switch (key) {
                    case -7: {
                        this.state = 0;
                        break;
                    }
                    case -2:
                    case -5:
                    case -6: {
                        ++this.pageIndex;
                        if (this.pageIndex > this.pageCount - 1) {
                            this.pageIndex = 0;
                            break;
                        }
                        break;
                    }
                    case -1: {
                        --this.pageIndex;
                        if (this.pageIndex < 0) {
                            this.pageIndex = (byte)(this.pageCount - 1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Notice pages use the same wraparound paging as the help pages.
            case 7: {
                switch (key) {
                    case -7: {
                        this.state = 0;
                        break;
                    }
                    case -2:
                    case -5:
                    case -6: {
                        ++this.pageIndex;
                        if (this.pageIndex > this.pageCount - 1) {
                            this.pageIndex = 0;
                            break;
                        }
                        break;
                    }
                    case -1: {
                        --this.pageIndex;
                        if (this.pageIndex < 0) {
                            this.pageIndex = (byte)(this.pageCount - 1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // The full-zone notice returns to the zone list; update sends -5 after 20 ticks.
            case 18: {
                switch (key) {
                    case -5:
                    case -2: {
                        this.state = 17;
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (key) {
                    case -5:
                    case -6: {
                        this.state = 0;
                        break;
                    }
                }
                break;
            }
            // Any key enters the loader with the current mapId.
            case 10: {
                GameView.game.currentMap = this.mapId;
                this.canvas.loader.enter(this, GameView.game, false, true);
                break;
            }
            // Message screen: confirm returns to the main menu.
            case 11: {
                switch (key) {
                    case -5:
                    case -6: {
                        this.state = 0;
                        break;
                    }
                    case -2: {
                        ++this.textScroll;
                        break;
                    }
                    case -1: {
                        --this.textScroll;
                        if (this.textScroll < 0) {
                            this.textScroll = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Prompt before registration: confirm opens the role-creation form or the registration
            // form according to registrationType; with -1 it does nothing.
            case 23: {
                switch (key) {
                    case -5:
                    case -6: {
                        if (this.registrationType == 0) {
                            this.showCreateRoleForm();
                            break;
                        }
                        if (this.registrationType == 1) {
                            this.showRegisterForm();
                        }
                        break;
                    }
                    case -2: {
                        ++this.textScroll;
                        break;
                    }
                    case -1: {
                        --this.textScroll;
                        if (this.textScroll < 0) {
                            this.textScroll = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts the zone-list request. A new SyncClient is created each time, with its second
     * argument true when networkMode is 1. The host is set to a fixed address and the session id
     * reset to -1 before request 520 is posted; its reply 521 fills the zone list. State 16 shows
     * a loading bar with a timeout.
     */
    private void connectServer() {
        this.canvas.network = new SyncClient("", this.canvas.networkMode == 1, this.canvas);
        SyncClient.setHost("203.0.113.10:8787");
        SyncClient.setSessionId(-1);
        this.canvas.network.post(520, null);
        this.tickCounter = 0;
        this.state = 16;
    }

    /**
     * Only the main menu reacts to key release: releasing left or right sets pendingRotation to
     * -1.
     */
    public final void keyReleased(final int key) {
        switch (super.state) {
            case 0: {
                switch (key) {
                    case -4: {
                        this.canvas.pendingRotation = -1;
                        break;
                    }
                    case -3: {
                        this.canvas.pendingRotation = -1;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads loginType, account name, nickname and password from record 1 of PLAYER, first creating
     * the store and a default record if it is empty. Any failure deletes the store and recreates
     * it with the default record. Fields already read before the failure keep their new values.
     */
    private void loadPlayerRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("PLAYER", true);
            // The first record added to an empty store gets id 1, which is what getRecord(1)
            // reads.
            if (store.getNumRecords() == 0) {
                writeDefaultRecord(store, 0);
            }
            final byte[] record = store.getRecord(1);
            final ByteArrayInputStream byteArrayInput = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInput);
            this.loginType = dataInputStream.readByte();
            this.accountName = dataInputStream.readUTF();
            this.nickName = dataInputStream.readUTF();
            this.password = dataInputStream.readUTF();
            dataInputStream.close();
            byteArrayInput.close();
            store.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println("RMS Error");
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                RecordStore.deleteRecordStore("PLAYER");
                store = RecordStore.openRecordStore("PLAYER", true);
                writeDefaultRecord(store, 0);
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Writes a record of type 0 followed by three empty strings, the layout loadPlayerRecord and
     * savePlayerRecord use. offset is the start index into the record bytes; both callers pass 0.
     */
    private static void writeDefaultRecord(final RecordStore recordStore, final int offset) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(bytes);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeUTF("");
            dataOutputStream.writeUTF("");
            dataOutputStream.writeUTF("");
            final byte[] record = bytes.toByteArray();
            recordStore.addRecord(record, offset, record.length);
            dataOutputStream.close();
            bytes.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites record 1 of PLAYER with the confirmed values, in the layout loadPlayerRecord
     * expects. It opens the store without the create flag, relying on loadPlayerRecord having
     * created it. Any exception is swallowed and nothing is saved.
     */
    private void savePlayerRecord() {
        try {
            final RecordStore store = RecordStore.openRecordStore("PLAYER", false);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(bytes);
            dataOutputStream.writeByte(this.loginType);
            dataOutputStream.writeUTF(this.accountName.trim());
            dataOutputStream.writeUTF(this.nickName);
            dataOutputStream.writeUTF(this.password.trim());
            dataOutputStream.close();
            bytes.close();
            final byte[] record = bytes.toByteArray();
            store.setRecord(1, record, 0, record.length);
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * The button image holds the left and right soft-key graphics side by side; this draws the
     * left half, from source x 0.
     */
    private void drawLeftArrow(final int x, final int y) {
        this.canvas.drawImageRegionOnCanvas(x, y, this.canvas.images[this.buttonIndex].getWidth() / 2, this.canvas.images[this.buttonIndex].getHeight(), 0, 0, this.canvas.images[this.buttonIndex], 0);
    }

    /**
     * Draws the right half, taking the source region from x = width / 2.
     */
    private void drawRightArrow(final int x, final int y) {
        this.canvas.drawImageRegionOnCanvas(x, y, this.canvas.images[this.buttonIndex].getWidth() / 2, this.canvas.images[this.buttonIndex].getHeight(), this.canvas.images[this.buttonIndex].getWidth() / 2, 0, this.canvas.images[this.buttonIndex], 0);
    }

    /**
     * Draws the current state once per frame and runs its timers. Cases that return only draw.
     * Cases that break (the timeout notice after 30 ticks, the full-zone notice after 20, the
     * initial loading after 10) fall through to the keyPressed(-5) call at the end, which advances
     * them as a key press would.
     */
    public final void update() {
        this.canvas.isBagOpen = false;
        ++this.tickCounter;
        switch (super.state) {
            case 0: {
                // Clears any zone reload choice whenever the main menu is showing.
                this.reloadPending = false;
                this.canvas.fillBackground(0);
                this.canvas.drawImageRegionOnCanvas(0, 0, this.canvas.images[this.backgroundIndex].getWidth(), this.canvas.images[this.backgroundIndex].getHeight(), 0, 0, this.canvas.images[this.backgroundIndex], 0);
                this.canvas.update();
                this.drawLeftArrow(2, GameView.screenHeight - this.canvas.images[this.buttonIndex].getHeight() - 2);
                this.drawRightArrow(GameView.screenWidth - this.canvas.images[this.buttonIndex].getWidth() / 2 - 2, GameView.screenHeight - this.canvas.images[this.buttonIndex].getHeight() - 2);
                return;
            }
            case 4: {
                this.canvas.graphics.setColor(GameView.colorTable[3][1]);
                this.canvas.graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                this.canvas.showText("网络超时!请重试.", 0, this.arrowIndex);
                if (this.tickCounter > 30) {
                    break;
                }
                return;
            }
            case 5: {
                this.canvas.graphics.setColor(0);
                this.canvas.graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                this.canvas.drawFrame(this.frameIndex, 0, 0, Screen.screenWidth, Screen.screenHeight, true);
                this.canvas.graphics.setColor(7702443);
                // The highlight moves 34 pixels per row from y = 20, matching itemsPerPage =
                // screenHeight / 34 in initOptions.
                this.canvas.graphics.fillRoundRect(8, this.cursorRow * 34 + 20, Screen.screenWidth - 14, 17, 10, 10);
                this.canvas.drawOptionList(this.scrollTop, this.itemsPerPage, this.optionCount, this.optionNames, this.optionValues, this.optionSelections);
                final int bottomY = Screen.screenHeight - this.canvas.images[this.buttonIndex].getHeight() - 3;
                // The arrows show only when more rows lie below or above the current page.
                if (this.scrollTop < this.optionCount - this.itemsPerPage) {
                    this.canvas.drawBlinkingImage(GameView.screenWidth - 30, bottomY, (byte)1, this.canvas.images[this.arrowIndex]);
                }
                if (this.scrollTop >= this.itemsPerPage) {
                    this.canvas.drawBlinkingImage(GameView.screenWidth - 30, 5, (byte)0, this.canvas.images[this.arrowIndex]);
                }
                this.drawLeftArrow(3, bottomY);
                this.drawRightArrow(GameView.screenWidth - this.canvas.images[this.buttonIndex].getWidth() / 2 - 3, bottomY);
                return;
            }
            case 6: {
                this.canvas.graphics.setColor(0);
                this.canvas.graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                // Text starts where a block eight glyphs of the sample character wide would be
                // centred horizontally.
                final int textX = (GameView.screenWidth - this.canvas.graphics.getFont().stringWidth("\u68a6") * 8) / 2;
                this.canvas.graphics.setColor(GameView.colorTable[2][0]);
                for (int line = 0; line < this.linesPerPage && this.pageIndex * this.linesPerPage + line < this.helpTexts.length; ++line) {
                    this.canvas.graphics.drawString(this.helpTexts[this.pageIndex * this.linesPerPage + line], textX, 5 + line * 20, 20);
                }
                // Anchor 33 is HCENTER | BOTTOM, so the page label is centred on the bottom edge;
                // anchor 20 above is TOP | LEFT.
                this.canvas.graphics.drawString(new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString(), GameView.screenWidth / 2, GameView.screenHeight - 5, 33);
                if (this.pageCount > 1) {
                    this.drawLeftArrow(3, Screen.screenHeight - this.canvas.images[this.buttonIndex].getHeight() - 3);
                }
                this.drawRightArrow(GameView.screenWidth - this.canvas.images[this.buttonIndex].getWidth() / 2 - 3, Screen.screenHeight - this.canvas.images[this.buttonIndex].getHeight() - 3);
                return;
            }
            case 7: {
                this.canvas.graphics.setColor(0);
                this.canvas.graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                final int textX = (GameView.screenWidth - this.canvas.graphics.getFont().stringWidth("\u68a6") * 8) / 2;
                this.canvas.graphics.setColor(GameView.colorTable[2][0]);
                for (int line = 0; line < this.linesPerPage; ++line) {
                    if (this.pageIndex * this.linesPerPage + line < this.notices.length) {
                        this.canvas.graphics.drawString(this.notices[this.pageIndex * this.linesPerPage + line], textX, 5 + line * 20, 20);
                    }
                }
                this.canvas.graphics.drawString(new StringBuffer().append(this.pageIndex + 1).append("/").append(String.valueOf(this.pageCount)).toString(), GameView.screenWidth / 2, GameView.screenHeight - 5, 33);
                if (this.pageCount > 1) {
                    this.drawLeftArrow(3, Screen.screenHeight - this.canvas.images[this.buttonIndex].getHeight() - 3);
                }
                this.drawRightArrow(GameView.screenWidth - this.canvas.images[this.buttonIndex].getWidth() / 2 - 3, Screen.screenHeight - this.canvas.images[this.buttonIndex].getHeight() - 3);
                return;
            }
            // Waiting screens time out after 120000 / repaintInterval ticks and switch to the
            // timeout notice in state 4; with an interval of 100 that is 1200 ticks.
            case 9:
            case 13: {
                this.canvas.drawLoadingBar(this.statusText);
                if (this.tickCounter > 120000 / GameView.repaintInterval) {
                    this.tickCounter = 0;
                    this.state = 4;
                    return;
                }
                return;
            }
            case 10: {
                return;
            }
            case 11:
            case 23: {
                this.canvas.graphics.setColor(0);
                this.canvas.graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                // When showText returns true, the screen acts as if -6 were pressed: state 11 goes
                // to the menu, and state 23 opens its form.
                if (this.canvas.showText(this.alertText, this.textScroll, this.arrowIndex)) {
                    this.keyPressed(-6);
                }
                this.drawLeftArrow(2, Screen.screenHeight - this.canvas.images[this.buttonIndex].getHeight() - 2);
                return;
            }
            case 14: {
                this.canvas.graphics.setColor(GameView.colorTable[3][1]);
                this.canvas.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                if (this.canvas.showText("\u8bf7\u66f4\u65b0\u5f53\u524d\u7248\u672c\u3002\u5982\u70b9\u51fb\u201c\u66f4\u65b0\u201d\u6309\u94ae\u65e0\u6548\uff0c\u8bf7\u5230\u5b98\u7f51\u4e0b\u8f7d\uff1awap.portal.example", this.textScroll, this.arrowIndex)) {
                    this.textScroll = 0;
                }
                // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, placing the two soft-key
                // labels in the bottom corners.
                this.canvas.graphics.drawString("\u66f4\u65b0", 2, GameView.screenHeight - 12, 36);
                this.canvas.graphics.drawString("\u9000\u51fa", GameView.screenWidth - 2, GameView.screenHeight - 12, 40);
                return;
            }
            case 16: {
                this.canvas.drawLoadingBar("获取游戏区...");
                if (this.tickCounter > 120000 / GameView.repaintInterval) {
                    this.tickCounter = 0;
                    this.state = 4;
                    return;
                }
                return;
            }
            case 17: {
                this.canvas.graphics.setColor(0);
                this.canvas.graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                this.canvas.drawFrame(this.frameIndex, 0, 0, GameView.screenWidth, GameView.screenHeight - 24, false);
                this.canvas.graphics.setColor(GameView.colorTable[5][0]);
                this.canvas.graphics.drawString("\u6218\u533a", 20, 15, 0);
                this.canvas.graphics.drawString("\u5728\u7ebf", GameView.screenWidth / 2 + 18, 15, 0);
                this.canvas.graphics.setColor(7702443);
                // Highlight row: 22 pixels per entry from y = 45, shifted up 2 pixels and 25
                // pixels high so it frames the text.
                this.canvas.graphics.fillRoundRect(3, 45 + this.listCursor * 22 - 2, GameView.screenWidth - 5, 25, 10, 10);
                for (int row = 0; row < this.visibleRows && this.listPageOffset + row < GameView.playerNames.length; ++row) {
                    this.canvas.graphics.setColor((row == this.listCursor) ? GameView.colorTable[4][0] : GameView.colorTable[0][0]);
                    this.canvas.graphics.drawString(GameView.playerNames[this.listPageOffset + row], 5, 45 + row * 22, 0);
                    // Duplicated rows carry playerIds -1, so they show no online figure.
                    if (GameView.playerIds[this.listPageOffset + row] != -1) {
                        this.canvas.graphics.drawString(new StringBuffer().append(2 * GameView.playerIds[this.listPageOffset + row]).append("").toString(), GameView.screenWidth / 2 + 24, 45 + row * 22, 0);
                    }
                }
                if (this.listPageOffset > 0) {
                    // The scroll hints bob by a pixel on every sixth tick. The up hint appears
                    // once scrolled down, the down hint while more rows lie below.
                    this.canvas.drawImageRegionOnCanvas(GameView.screenWidth - 20, 35 + ((this.tickCounter % 6 == 0) ? -1 : 1), this.canvas.images[this.arrowIndex].getWidth(), this.canvas.images[this.arrowIndex].getHeight(), 0, 0, this.canvas.images[this.arrowIndex], 0);
                }
                if (this.listPageOffset < GameView.playerNames.length - this.visibleRows) {
                    this.canvas.drawImageRegionOnCanvas(GameView.screenWidth - 20, 85 + ((this.tickCounter % 6 == 0) ? 1 : -1), this.canvas.images[this.arrowIndex].getWidth(), this.canvas.images[this.arrowIndex].getHeight(), 0, 0, this.canvas.images[this.arrowIndex], 3);
                }
                this.drawLeftArrow(5, GameView.screenHeight - 17);
                this.drawRightArrow(GameView.screenWidth - this.canvas.images[this.buttonIndex].getWidth() / 2 - 5, GameView.screenHeight - 17);
                return;
            }
            case 18: {
                this.canvas.showText("该区人数已满,不能进入.", 0, this.arrowIndex);
                if (this.tickCounter > 20) {
                    break;
                }
                return;
            }
            case 20: {
                this.canvas.graphics.setColor(GameView.colorTable[3][1]);
                this.canvas.graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                this.canvas.showText(this.statusText, 0, this.arrowIndex);
                this.drawLeftArrow(5, 290);
                return;
            }
            case 21: {
                // The loading bar shows for the first 10 ticks; after that, break triggers
                // keyPressed(-5), which in state 21 runs loadResources.
                if (this.tickCounter < 10) {
                    this.canvas.drawLoadingBar("载入中");
                    return;
                }
                break;
            }
            case 22: {
                this.canvas.graphics.setColor(GameView.colorTable[3][1]);
                this.canvas.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                if (this.canvas.showText("是否启动音效?", this.textScroll, this.arrowIndex)) {
                    this.textScroll = 0;
                }
                this.canvas.graphics.drawString("启动", 2, GameView.screenHeight - 12, 36);
                this.canvas.graphics.drawString("取消", GameView.screenWidth - 2, GameView.screenHeight - 12, 40);
                return;
            }
            default: {
                return;
            }
        }
        // Timed screens advance as if the select key were pressed
        this.keyPressed(-5);
    }

    /**
     * Builds the option tables: five rows, plus a volume row when sound is on. The row order must
     * match the indices used by keyPressed in states 0 and 5. itemsPerPage assumes 34 pixels per
     * row.
     */
    void initOptions() {
        this.optionCount = (byte)(GameView.soundEnabled ? 6 : 5);
        this.optionSelections = new byte[this.optionCount];
        this.optionNames = new String[this.optionCount];
        // Each row's four-slot array is replaced below by one sized to its values, so
        // optionValues[i].length is that row's value count.
        this.optionValues = new String[this.optionCount][4];
        this.optionNames[0] = "信息速度";
        this.optionValues[0] = new String[] { "慢", "中", "快" };
        this.optionNames[1] = "显示ID";
        this.optionValues[1] = new String[] { "是", "否", "精致" };
        this.optionNames[2] = "网络连接";
        this.optionValues[2] = new String[] { "直连", "代理" };
        this.optionNames[3] = "显示其他玩家";
        this.optionValues[3] = new String[] { "是", "否" };
        this.optionNames[4] = "显示公聊信息";
        this.optionValues[4] = new String[] { "是", "否" };
        if (GameView.soundEnabled) {
            this.optionNames[5] = "音量设置";
            this.optionValues[5] = new String[] { "无", "小", "中", "大" };
        }
        this.scrollTop = 0;
        this.itemsPerPage = (byte)(GameView.screenHeight / 34);
    }

    /**
     * Runs md5.verify over item.bin and m1.m to m31.m while holding the lock on canvas.md5. The
     * first false result requests exit and returns, leaving state 21. On success it drops the md5
     * object, loads the item and help data, and continues through initGameView.
     */
    private void loadResources() {
        synchronized (this.canvas.md5) {
            if (!this.canvas.md5.verify(this.getClass().getResourceAsStream("/item.bin"))) {
                this.canvas.exitRequested = true;
                return;
            }
            for (int i = 0; i < 31; ++i) {
                // The names are built as /m1.m through /m31.m from i + 1.
                if (!this.canvas.md5.verify(this.getClass().getResourceAsStream(new StringBuffer().append("/m").append(String.valueOf(i + 1)).append(".m").toString()))) {
                    this.canvas.exitRequested = true;
                    return;
                }
            }
        }
        this.canvas.md5 = null;
        this.loadItemData();
        this.loadHelpText();
        this.initGameView();
    }

    /**
     * Reads item.bin: a header string, the item count, itemCount + 1 shorts, then a name and a
     * packed long for each item. Each item's description string is built from two bit fields of
     * its long.
     */
    private void loadItemData() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/item.bin"));
            dataInputStream.readUTF();
            Unit.itemCount = dataInputStream.readShort();
            final short[] array = new short[Unit.itemCount + 1];
            Unit.names = new String[Unit.itemCount];
            Unit.dataTable = new long[Unit.itemCount];
            Unit.descTable = new String[Unit.itemCount];
            // The itemCount + 1 shorts are read through so the stream reaches the per-item
            // records.
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readShort();
            }
            for (int j = 0; j < Unit.itemCount; ++j) {
                Unit.names[j] = dataInputStream.readUTF();
                Unit.dataTable[j] = dataInputStream.readLong();
                // Bits 6 to 10 hold a 5-bit value that is shown times three: a field of 4 gives
                // 12, and the largest, 31, gives 93, which still fits in a byte.
                final byte level = (byte)((byte)(Unit.dataTable[j] >> 6 & 0x1FL) * 3);
                final StringBuffer sb = new StringBuffer("");
                if (level != 0) {
                    sb.append("    \u7b49\u7ea7: ").append(level).append("    ");
                }
                // Bits 52 to 57 hold a 6-bit value and bit 0 a flag. The value is shown plus 37
                // only when the flag is set and the value is non-zero, so a field of 5 shows 42.
                final byte hit = (byte)(Unit.dataTable[j] >> 52 & 0x3FL);
                final byte flag = (byte)(Unit.dataTable[j] & 0x1L);
                if (flag == 1 && hit != 0) {
                    sb.append("    \u547d\u4e2d: ").append(hit + 37).append("    ");
                }
                Unit.descTable[j] = sb.toString();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads help.bin: a count byte and that many help lines, then a count byte and that many
     * notice lines. notices gets one extra slot at the end holding GameView.midletVersion, so the
     * notice pages always have at least one line.
     */
    private void loadHelpText() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/help.bin"));
            this.helpTexts = new String[dataInputStream.readByte()];
            for (int i = 0; i < this.helpTexts.length; ++i) {
                this.helpTexts[i] = dataInputStream.readUTF();
            }
            this.notices = new String[dataInputStream.readByte() + 1];
            for (int j = 0; j < this.notices.length - 1; ++j) {
                this.notices[j] = dataInputStream.readUTF();
            }
            this.notices[this.notices.length - 1] = GameView.midletVersion;
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
