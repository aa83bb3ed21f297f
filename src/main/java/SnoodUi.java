/*
 * Drives the multiplayer screens: the main menu, the snood list, the server list, the action menu,
 * the login form, the player list, the challenge dialogs and the score form. formState records
 * which screen is showing, and commandAction dispatches each command on it, comparing commands by
 * identity. showState stores screenCode, shows a ticker message for some codes and starts a new
 * ActionRunner given this instance on every call. SnoodListener reads and writes the flags
 * sessionActive, pendingRequest, hasSelection, stopRequested and aborted. Each of connect, login
 * and register first closes the previous NetworkClient, then builds a new one with a fresh
 * listener.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * SnoodUi class.
 * This class contains the user interface of Snood client.
 */

public class SnoodUi implements CommandListener {

    // Commands.
    Command primaryCommand = null;
    Command retryCommand = null;
    Command acceptCommand = null;
    Command declineCommand = null;
    Command reloadCommand = null;
    Command cancelCommand = null;
    Command continueCommand = null;
    Command nextCommand = null;
    Command homeCommand = null;

    // Menus.
    List mainMenu = null;

    // Forms.
    Form loginForm = null;
    Form statusForm = null;
    Form scoreForm = null;

    // Flags.
    boolean connected = false;
    boolean wasShown = false;

    // Application object.
    static Snood2 app = null;

    // Score form items.
    StringItem scoreLabel = null;
    StringItem resultLabel = null;

    // Login form items.
    TextField userField = null;
    TextField passwordField = null;
    TextField nameField = null;

    // Application states.
    boolean idle = true;
    boolean pending = false;
    boolean aborted = false;
    boolean stopRequested = false;

    // Waiting screen ticker.
    Ticker ticker = null;

    /**
     * Set by startGame or by an accepted answer in SnoodListener, and cleared by submitPlayTime or
     * a failed start. It blocks a second start and stops challenge handling mid-game.
     */
    boolean sessionActive = false;
    boolean waiting = false;

    boolean initialized = false;

    // Screen code.
    int screenCode = 0;

    // State flags.
    boolean pendingRequest = false;
    /**
     * True once challengePlayer picks an opponent. SnoodListener then auto-accepts only a
     * challenge from selectedPlayer instead of showing the dialog. loadPlayers resets it.
     */
    boolean hasSelection = false;

    /**
     * Prefills the login and name fields and is the user passed to fetchInfo in connect.
     */
    String defaultUser = "Test1";
    String defaultPassword = "1";

    /**
     * Rebuilt by each show helper, and attachPrimaryCommand adds Back to whichever form was built
     * last.
     */
    Form currentForm;

    // Network connection.
    NetworkClient session = null;

    // Data.
    String serverUrl = null;
    String selectedUrl = null;
    String userName = null;
    String password = null;
    String opponentName = null;
    /**
     * Returned by sendRequest in challengePlayer and passed back by withdrawChallenge.
     */
    long challengeId;

    // Collections and tables.
    Vector recentScores = null;
    /**
     * Strings shown by showRecentScores. connect and submitScore cut it to at most five entries.
     */
    List snoodChoiceList = null;
    List serverChoiceList = null;
    List recentScoresList = null;
    List actionList = null;

    // Game group state.
    List playerList;
    String selectedPlayer;

    // Hashtables for snoods and servers.
    Hashtable snoodTable = null;
    /**
     * Keeps the raw count/nameN/urlN/numusersN entries from getServerInfo. loadServers also adds
     * name-to-URL entries so a selected server name can be looked up.
     */
    Hashtable serverTable = null;

    // Synchronization lock.
    Object lock = null;

    // Status.
    long startTime;
    /**
     * Last value passed to sendGameMessage. The worker thread receives this whole instance rather
     * than the value.
     */
    int gameMessage;
    /**
     * Start point for the elapsed play time reported by submitPlayTime.
     */
    long creationTime = System.currentTimeMillis();

    // Message label.
    StringItem messageLabel = new StringItem("", " ");

    // Server names.
    String[] serverNames = null;

    // Current UI state.
    int formState = 0;

    /**
     * Constructor.
     */
    public SnoodUi(Snood2 appRef) {
        app = appRef;
        scoreLabel = new StringItem("", " ");
        resultLabel = new StringItem("", " ");
        // Each label is read from app once here. Most label fields on app are then set to null,
        // while backLabel, nextLabel and homeLabel are kept.
        primaryCommand = new Command(app.backLabel, Command.BACK, 1);
        retryCommand = new Command(app.retryLabel, Command.OK, 1);
        app.retryLabel = null;
        acceptCommand = new Command(app.acceptLabel, Command.SCREEN, 1);
        app.acceptLabel = null;
        declineCommand = new Command(app.declineLabel, Command.SCREEN, 1);
        app.declineLabel = null;
        reloadCommand = new Command(app.reloadLabel, Command.OK, 2);
        app.reloadLabel = null;
        cancelCommand = new Command(app.cancelLabel, Command.OK, 2);
        app.cancelLabel = null;
        nextCommand = new Command(app.nextLabel, Command.OK, 2);
        continueCommand = new Command(app.continueLabel, Command.OK, 2);
        app.continueLabel = null;
        homeCommand = new Command(app.homeLabel, Command.BACK, 2);
        messageLabel.setText(app.idleText);
        userField = new TextField(app.userLabel, defaultUser, 10, TextField.ANY);
        app.userLabel = null;
        passwordField = new TextField(app.passwordLabel, defaultPassword, 10,
                                      TextField.PASSWORD);
        app.passwordLabel = null;
        // Copies the label from userField because app.userLabel was already set to null above.
        nameField = new TextField(userField.getLabel(), defaultUser, 10, TextField.ANY);
        app.userLabel = null;
        // Item order matters: user field at index 0 and password at 1 here, and nameField at index
        // 1 of scoreForm. resetUi replaces items by these indexes.
        loginForm = new Form("");
        loginForm.append(userField);
        loginForm.append(passwordField);
        loginForm.append(messageLabel);
        loginForm.addCommand(retryCommand);
        loginForm.addCommand(primaryCommand);
        loginForm.setCommandListener(this);
        scoreForm = new Form("");
        scoreForm.append(app.scoreHeader);
        scoreForm.append(nameField);
        scoreForm.append(scoreLabel);
        scoreForm.append(resultLabel);
        scoreForm.addCommand(retryCommand);
        scoreForm.addCommand(primaryCommand);
        scoreForm.setCommandListener(this);
        connected = false;
        lock = new Object();
    }

    /**
     * Reset UI.
     */
    public void resetUi() {
        // Builds new fields and commands and swaps them in at the indexes the constructor used.
        // The old commands must be removed first, because commandAction matches commands by
        // identity and the new Command objects are different instances.
        userField = new TextField(app.userLabel, defaultUser, 10, TextField.ANY);
        passwordField = new TextField(app.passwordLabel, defaultPassword, 10,
                                      TextField.PASSWORD);
        nameField = new TextField(app.userLabel, defaultUser, 10, TextField.ANY);
        loginForm.removeCommand(retryCommand);
        loginForm.removeCommand(primaryCommand);
        // Deleting and then inserting at the same index keeps the other items in place.
        loginForm.delete(0);
        loginForm.insert(0, userField);
        loginForm.delete(1);
        loginForm.insert(1, passwordField);
        scoreForm.removeCommand(retryCommand);
        scoreForm.removeCommand(primaryCommand);
        scoreForm.delete(1);
        scoreForm.insert(1, nameField);
        primaryCommand = new Command(app.backLabel, Command.BACK, 1);
        retryCommand = new Command(app.retryLabel, Command.OK, 1);
        acceptCommand = new Command(app.acceptLabel, Command.SCREEN, 1);
        declineCommand = new Command(app.declineLabel, Command.SCREEN, 1);
        reloadCommand = new Command(app.reloadLabel, Command.OK, 1);
        cancelCommand = new Command(app.cancelLabel, Command.OK, 2);
        continueCommand = new Command(app.continueLabel, Command.OK, 2);
        nextCommand = new Command(app.nextLabel, Command.OK, 2);
        homeCommand = new Command(app.homeLabel, Command.OK, 2);
        loginForm.addCommand(retryCommand);
        loginForm.addCommand(primaryCommand);
        scoreForm.addCommand(retryCommand);
        scoreForm.addCommand(primaryCommand);
    }

    /**
     * Abort the session.
     */
    public void abort() {
        aborted = true;
    }

    /**
     * Close the session.
     */
    public void closeSession() {
        // A failed disconnect is only printed, and the old session reference stays set.
        if (session != null) {
            try {
                session.disconnect();
            } catch (NetworkException ne) {
                System.out.println(ne);
            }
        }
    }

    /**
     * Exit application.
     */
    public void exit() {
        // Closes the network link before the MIDlet is destroyed.
        closeSession();
        app.notifyDestroyed();
    }

    /**
     * Show message to user.
     */
    public void showMessage(String msg) {
        // The message form has no commands and leaves formState unchanged. Callers that need a way
        // out call attachPrimaryCommand afterwards.
        currentForm = new Form("");
        ticker = new Ticker(msg);
        currentForm.append("\n");
        currentForm.setTicker(ticker);
        app.showDisplay(currentForm);
    }

    /**
     * Attach primary command.
     */
    public void attachPrimaryCommand() {
        currentForm.addCommand(primaryCommand);
        currentForm.setCommandListener(this);
    }

    /**
     * Show main menu.
     */
    public void showMainMenu() {
        // Removing SELECT_COMMAND leaves only Back and Next. Under formState 0, Next maps index 0
        // to servers, 1 to recent scores and 2 to the score form.
        mainMenu = new List(app.mainMenuTitle, Choice.IMPLICIT);
        mainMenu.removeCommand(List.SELECT_COMMAND);
        mainMenu.append(app.menuConnect, null);
        mainMenu.append(app.menuRecent, null);
        mainMenu.append(app.menuScores, null);
        mainMenu.addCommand(primaryCommand);
        mainMenu.addCommand(nextCommand);
        mainMenu.setCommandListener(this);
        app.board.setMultiplayer();
        // 16 equals 0x10, so this shows the start ticker. The menu itself is displayed by connect
        // through showScreen(0, mainMenu).
        showState(16);
    }

    /**
     * Show screen.
     */
    private void showScreen(int screenState, Displayable screen) {
        // Pass -1 to switch screens without changing how commandAction reads commands.
        if (screenState != -1) {
            formState = screenState;
        }
        app.showDisplay(screen);
    }

    /**
     * Connect to network.
     */
    public void connect() {
        try {
            closeSession();
            session = new NetworkClient(app, false);
            session.setListener(new SnoodListener(this));
            // The "hs" entry is the recent-scores vector. It is cut to five entries, and when
            // absent it is replaced by a single "none" entry.
            Hashtable data = session.fetchInfo(defaultUser, "snood_40", "2.0");
            recentScores = (Vector) data.get("hs");
            if (recentScores != null) {
                if (recentScores.size() > 5) {
                    recentScores.setSize(5);
                }
            }
            if (recentScores == null) {
                recentScores = new Vector();
                recentScores.addElement(app.noneText);
            }
            connected = true;
            // formState 0 makes Next read the main menu selection.
            showScreen(0, mainMenu);
        } catch (NetworkException e) {
            connected = false;
            // On failure, Back is added to the message screen, and formState keeps its old value.
            showMessage(app.noConnectionText);
            attachPrimaryCommand();
        }
    }

    /**
     * Display login form.
     */
    public void showLoginForm() {
        messageLabel.setText(app.idleText);
        app.showDisplay(loginForm);
    }

    /**
     * Login to server.
     */
    public void login() {
        messageLabel.setText(app.checkingText);
        userName = userField.getString();
        password = passwordField.getString();
        // Empty fields are rejected before any network call.
        if (userName.equals("") || password.equals("")) {
            messageLabel.setText(app.fillFieldsText);
        } else {
            try {
                closeSession();
                session = new NetworkClient(app, false);
                session.setListener(new SnoodListener(this));
                session.login(serverUrl, userName, password);
                session.flush();
                showState(3);
            } catch (NetworkException e) {
                // The first word of the error message, upper-cased, is compared with the user name
                // and password. For example, with message "TEST1 unknown" and user "test1", the
                // word "TEST1" matches, so the form stays up with the fill-fields hint. Otherwise
                // a message screen appears, where Back under formState 3 goes to showState(1).
                String msg = e.getMessage();
                String name = msg.substring(0, msg.indexOf(' ')).trim()
                              .toUpperCase();
                if (name.equals(userName.toUpperCase()) ||
                        name.equals(password.toUpperCase())) {
                    messageLabel.setText(app.fillFieldsText);
                } else {
                    formState = 3;
                    showMessage(app.noneText);
                    attachPrimaryCommand();
                }
            }
        }
    }

    /**
     * Load players from server.
     */
    public void loadPlayers() {
        // Clears the challenge flags so SnoodListener handles a new incoming challenge and a new
        // selection.
        idle = false;
        pendingRequest = false;
        waiting = false;
        hasSelection = false;
        stopRequested = false;
        selectedPlayer = "";
        playerList = new List(app.groupsTitle, Choice.IMPLICIT);
        playerList.addCommand(reloadCommand);
        playerList.addCommand(cancelCommand);
        playerList.removeCommand(List.SELECT_COMMAND);
        playerList.addCommand(nextCommand);
        playerList.setCommandListener(this);
        String[] players = {""};
        try {
            // A count of exactly 1 shows only the default group entry and sets idle, so Next on
            // this list does nothing. A count above 1 lists the players.
            int count = session.countPlayers(0, null);
            if (count == 1) {
                playerList.append(app.defaultGroupText, null);
                idle = true;
            } else if (count > 1) {
                Vector result = session.listPlayers(1, 5, "Test2");
                if (result.size() > 0) {
                    players = new String[result.size()];
                    int idx = 0;
                    try {
                        for (Enumeration e = result.elements(); e.hasMoreElements(); ) {
                            String entry = (String) e.nextElement();
                            // Keeps the text before the first ':', so "p1:12" becomes "p1". The
                            // user's own name is skipped, ignoring case. An entry without ':'
                            // throws and ends the loop in the inner catch.
                            String member = entry.substring(0, entry.indexOf(':'));
                            if (!member.toLowerCase().equals(userName.toLowerCase())) {
                                players[idx++] = member;
                                playerList.append(member, null);
                            }
                        }
                    } catch (Exception ex) {
                        formState = 3;
                        showMessage(app.noneText);
                        attachPrimaryCommand();
                    }
                }
            }
        } catch (NetworkException e) {
            // Back is added to the last built currentForm, and the size check below still decides
            // which screen shows.
            attachPrimaryCommand();
        } catch (Exception ex) {
            formState = 3;
            showMessage(app.noneText);
            attachPrimaryCommand();
        }
        // With an empty list a message screen is shown instead, and formState 3 makes Back go to
        // showState(1).
        if (playerList.size() == 0) {
            formState = 3;
            showMessage(app.noneText);
            attachPrimaryCommand();
        } else {
            showScreen(3, playerList);
        }
    }

    /**
     * Show info form.
     */
    public void showInfoForm() {
        currentForm = new Form(app.noticeTitle);
        currentForm.append(app.noticeText);
        currentForm.addCommand(continueCommand);
        currentForm.setCommandListener(this);
        app.showDisplay(currentForm);
    }

    /**
     * Show challenge dialog.
     */
    public void showChallengeDialog(String opponentName, String parameter) {
        // Stores the challenger for startGame and declineChallenge. formState is left unchanged,
        // so Accept and Decline act only while it is still 3, the player-list state.
        currentForm = new Form(app.confirmTitle);
        currentForm.append(app.snoodLabel + " " +
                           opponentName);
        this.opponentName = opponentName;
        currentForm.addCommand(acceptCommand);
        currentForm.addCommand(declineCommand);
        currentForm.setCommandListener(this);
        app.showDisplay(currentForm);
    }

    /**
     * Show notice.
     */
    public void showNotice() {
        currentForm = new Form("");
        currentForm.append(app.statusText);
        currentForm.addCommand(primaryCommand);
        currentForm.setCommandListener(this);
        // Back from this screen, the warning and the alert (states 13 to 15) maps to showState(3).
        formState = 13;
        app.showDisplay(currentForm);
    }

    /**
     * Show warning.
     */
    public void showWarning() {
        currentForm = new Form("");
        currentForm.append(app.noConnectionText);
        currentForm.addCommand(primaryCommand);
        currentForm.setCommandListener(this);
        formState = 14;
        app.showDisplay(currentForm);
    }

    /**
     * Show alert.
     */
    public void showAlert() {
        currentForm = new Form("");
        currentForm.append(app.alertText);
        currentForm.addCommand(primaryCommand);
        currentForm.setCommandListener(this);
        formState = 15;
        app.showDisplay(currentForm);
    }

    /**
     * Show score form.
     */
    public void showScoreForm() {
        // In multiplayer the form keeps Back. Otherwise Back is removed and only Retry, which
        // submits, remains.
        app.showDisplay(scoreForm);
        if (app.board.isMultiplayer()) {
            scoreForm.addCommand(primaryCommand);
            if (app.board.isMultiplayer()) {
                scoreLabel.setText("" + app.board.getScore());
            } else {
                scoreLabel.setText("0");
            }
        } else {
            scoreForm.removeCommand(primaryCommand);
            scoreLabel.setText("" + app.board.getScore());
        }
        // formState 12 makes Retry call submitScore.
        formState = 12;
    }

    /**
     * Return player name.
     */
    public String getName() {
        return nameField.getString();
    }

    /**
     * Submit score to server.
     */
    public void submitScore() {
        // The score is parsed back from scoreLabel, which showScoreForm filled with the board's
        // score. In multiplayer the server returns the new recent list, cut to five. Classic and
        // shifting modes save a local best, reset the score and return to the game.
        resultLabel.setText("");
        if (app.board.isMultiplayer()) {
            try {
                recentScores = session.submitScore("snood_40",
                                               Integer.parseInt(scoreLabel.getText()),
                                               nameField.getString());
                if (recentScores.size() > 5) {
                    recentScores.setSize(5);
                }
                resultLabel.setText(app.submittedText);
            } catch (NetworkException e) {
                resultLabel.setText(app.errorPrefix + e.toString());
            }
        } else if (app.board.isClassic()) {
            app.saveClassicBest(nameField.getString(), Integer.parseInt(scoreLabel.getText()));
            app.board.resetScore();
            app.showMain();
            app.board.repaint();
        } else if (app.board.isShifting()) {
            app.saveShiftingBest(nameField.getString(), Integer.parseInt(scoreLabel.getText()));
            app.board.resetScore();
            app.showMain();
            app.board.repaint();
        }
    }

    /**
     * Start game session.
     */
    void startGame() {
        // sessionActive is set before the network calls, so a second call, from Accept or from the
        // listener's auto-accept, does nothing. It is cleared again if starting fails.
        waiting = true;
        try {
            if (!sessionActive) {
                sessionActive = true;
                session.startSession();
                session.respond(opponentName, true);
                startTime = System.currentTimeMillis();
                showState(8);
            }
        } catch (NetworkException e) {
            sessionActive = false;
            showWarning();
        }
    }

    /**
     * Decline the challenge.
     */
    private void declineChallenge() {
        // A failed refusal is ignored, and the wait screen is shown either way.
        try {
            session.respond(opponentName, false);
        } catch (NetworkException e) { }
        showState(3);
    }

    /**
     * Withdraw our challenge.
     */
    private void withdrawChallenge() {
        // Withdraws only while no session is active, using the id saved by challengePlayer.
        try {
            if (!sessionActive) {
                session.withdrawChallenge(challengeId);
            }
        } catch (NetworkException e) { }
    }

    /**
     * Send a game message to the opponent.
     */
    public void sendGameMessage(int message) {
        // Stores the value, then hands this instance to a GameMessageSender thread. Any failure to
        // start it is ignored.
        gameMessage = message;
        try {
            Thread worker = new GameMessageSender(this);
            if (worker != null) {
                worker.start();
            }
        } catch (Exception e) { }
    }

    /**
     * Register user.
     */
    public void register() {
        // Follows the same rebuild pattern as login, using the password field's text as the second
        // credential. The result appears only in messageLabel, with no screen change.
        String user1 = userField.getString();
        String confirm = passwordField.getString();
        messageLabel.setText(app.busyText);
        if (user1.equals("") || confirm.equals("")) {
            messageLabel.setText(app.fillFieldsText);
        } else {
            try {
                closeSession();
                session = new NetworkClient(app, false);
                session.setListener(new SnoodListener(this));
                session.register(serverUrl, user1, confirm, "motorola_720");
                messageLabel.setText(app.connectedText);
            } catch (NetworkException ne) {
                messageLabel.setText(app.connectFailText);
            }
        }
    }

    /**
     * Change screens.
     */
    public void showState(int state) {
        screenCode = state;
        // Labels are hex: 0x03 is 3, 0x10 is 16, 0x11 is 17, 0x12 is 18 and 0x13 is 19. Other
        // codes, such as 6, 7 or 8, change nothing on screen. For example, showState(17) from Next
        // on the player list opens the info form.
        switch (screenCode) {
        case 0x01:
            showMessage(app.serverText);
            break;
        case 0x02:
            showMessage(app.gameText);
            break;
        case 0x03:
            showMessage(app.waitText);
            break;
        case 0x13:
            showMessage(app.waitText);
            break;
        case 0x10:
            showMessage(app.startText);
            break;
        case 0x12:
            showMessage(app.busyText);
            break;
        case 0x11:
            showInfoForm();
            break;
        }
        // Runs for every code, including those that show nothing.
        new ActionRunner(this).start();
    }

    /**
     * Load snood servers.
     */
    public void loadSnoods() {
        idle = false;
        snoodChoiceList = new List(app.snoodsTitle, Choice.IMPLICIT);
        snoodChoiceList.removeCommand(List.SELECT_COMMAND);
        snoodChoiceList.addCommand(primaryCommand);
        snoodChoiceList.addCommand(nextCommand);
        snoodChoiceList.addCommand(homeCommand);
        snoodChoiceList.setCommandListener(this);
        try {
            // The table maps display names to URLs. The names are listed here, and Next maps the
            // chosen name back through snoodTable.
            snoodTable = session.listServers("snood_40");
            String[] snoods = new String[snoodTable.size()];
            int idx = 0;
            Enumeration e = snoodTable.keys();
            if (snoods.length > 0) {
                for (; e.hasMoreElements(); ) {
                    Object obj = e.nextElement();
                    snoods[idx++] = (String) obj;
                    snoodChoiceList.append((String) obj, null);
                }
            }
            // An empty table shows a single "none" entry and sets idle, so Next is ignored.
            if (snoods.length <= 0) {
                idle = true;
                snoodChoiceList.append(app.noneText, null);
            }
        } catch (ArrayIndexOutOfBoundsException ae) { }
        catch (NetworkException ne) {
            // Errors show a message screen with formState 2. Because the list is then empty, the
            // size check below shows that message again.
            formState = 2;
            showMessage(app.noneText);
            attachPrimaryCommand();
        } catch (Exception ex) {
            formState = 2;
            showMessage(app.noneText);
            attachPrimaryCommand();
        }
        if (snoodChoiceList.size() == 0) {
            formState = 2;
            showMessage(app.noneText);
            attachPrimaryCommand();
        } else {
            showScreen(2, snoodChoiceList);
        }
    }

    /**
     * Load servers for snood.
     */
    public void loadServers() {
        idle = false;
        serverChoiceList = new List(app.serversTitle, Choice.IMPLICIT);
        serverChoiceList.removeCommand(List.SELECT_COMMAND);
        serverChoiceList.addCommand(primaryCommand);
        serverChoiceList.addCommand(nextCommand);
        serverChoiceList.addCommand(homeCommand);
        serverChoiceList.setCommandListener(this);
        try {
            serverTable = session.getServerInfo(selectedUrl);
            // "count" gives the number of servers. For count "2", the loop reads name0, url0 and
            // numusers0, then name1, url1 and numusers1, and shows each as name(numusers).
            serverNames = new String[Integer.parseInt((String) serverTable.get("count"))];
            if (serverNames.length == 0) {
                idle = true;
                serverChoiceList.append(app.noneText, null);
            } else if (serverNames.length != 0) {
                for (int i = 0; i < serverNames.length; i++) {
                    String serverName = (String) serverTable.get("name" + i);
                    String serverUrl = (String) serverTable.get("url" + i);
                    String players = (String) serverTable.get("numusers" + i);
                    serverNames[i] = serverName;
                    // Maps the name to its URL in the same table, so Next can resolve
                    // serverNames[idx]. List rows and serverNames share one order.
                    serverTable.put(serverName, serverUrl);
                    serverChoiceList.append(serverName + "(" + players + ")", null);
                }
            }
        } catch (NetworkException ne) {
            attachPrimaryCommand();
        }
        if (serverChoiceList.size() == 0) {
            formState = 1;
            showMessage(app.noneText);
            attachPrimaryCommand();
        } else {
            showScreen(1, serverChoiceList);
        }
    }

    /**
     * Show recent scores.
     */
    public void showRecentScores() {
        recentScoresList = new List(app.recentTitle, Choice.IMPLICIT);
        recentScoresList.addCommand(primaryCommand);
        recentScoresList.setCommandListener(this);
        if (recentScores != null) {
            for (Enumeration e = recentScores.elements(); e.hasMoreElements(); ) {
                String entry = (String) e.nextElement();
                recentScoresList.append(entry, null);
            }
        } else {
            recentScoresList.append(app.noneText, null);
        }
        // Back under formState 11 returns to the main menu in multiplayer, and otherwise cancels
        // the session.
        formState = 11;
        app.showDisplay(recentScoresList);
    }

    /**
     * Submit play time.
     */
    public void submitPlayTime() {
        // The cast applies to the millisecond difference before the integer division, so 125000 ms
        // reports 125. The score of 10000 and the result of 1 are fixed, and level is the current
        // time cut to an int.
        int time = (int) (System.currentTimeMillis() - creationTime) / 1000;
        int score = 10000;
        int result = 1;
        int level = (int) System.currentTimeMillis();
        try {
            session.reportTime("snood_40", userName, result, time, score, level);
            session.flush();
            // The session is marked inactive whether or not the report succeeds.
            sessionActive = false;
        } catch (NetworkException ne) {
            sessionActive = false;
        }
    }

    /**
     * Show action menu.
     */
    private void showActionMenu() {
        actionList = new List(app.actionTitle, Choice.IMPLICIT);
        actionList.removeCommand(List.SELECT_COMMAND);
        actionList.addCommand(nextCommand);
        actionList.append(app.actionTitle, null);
        actionList.append(app.actionItem, null);
        actionList.addCommand(primaryCommand);
        actionList.setCommandListener(this);
        // Under formState 5, Next maps index 0 to formState 6 and index 1 to formState 7, and Back
        // goes to showState(1).
        formState = 5;
        app.showDisplay(actionList);
    }

    /**
     * Challenge the selected player.
     */
    public void challengePlayer() {
        if (playerList.size() >= 1) {
            // hasSelection is set before the request is sent, so SnoodListener auto-accepts a
            // return challenge from this player. The request carries a table with one empty key
            // and the value 30000.
            hasSelection = true;
            selectedPlayer = playerList.getString(playerList.getSelectedIndex());
            try {
                if (!selectedPlayer.equals("")) {
                    Hashtable data = new Hashtable();
                    data.put("", "");
                    challengeId = session.sendRequest(selectedPlayer, 30000, data);
                }
            } catch (NetworkException ne) {
                showWarning();
            } catch (Exception ex) {
                showWarning();
            }
        }
    }

    /**
     * Handle command action.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == primaryCommand) {
            // What Back does depends on formState: 0 reconnects, 1 goes to snoods (2), 3 and 5 go
            // to servers (1), 2, 11 and 12 go to the menu or cancel depending on board mode, 13 to
            // 15 go to the wait screen (3), and 6 and 7 go to the action menu.
            switch (formState) {
            case 0:
                app.reconnect();
                break;
            case 1:
                showState(2);
                break;
            case 3:
                showState(1);
                break;
            case 2:
            case 11:
            case 12:
                if (!app.board.isMultiplayer()) {
                    session.cancel();
                    app.board.repaint();
                } else {
                    showMainMenu();
                }
                break;
            case 5:
                showState(1);
                break;
            case 13:
            case 14:
            case 15:
                showState(3);
                break;
            case 6:
            case 7:
                showActionMenu();
                break;
            }
        } else if (c == homeCommand) {
            app.reconnect();
        } else if (c == cancelCommand) {
            // Disconnect errors are ignored, and the screen still moves on to showState(1).
            try {
                session.disconnect();
            } catch (NetworkException e) { }
            showState(1);
        } else if (c == retryCommand) {
            // Under 6 or 7, Retry runs the same code again through showState. Under 12 it submits
            // the score.
            if (formState == 6) {
                showState(6);
            }
            if (formState == 7) {
                showState(7);
            }
            if (formState == 12) {
                submitScore();
            }
        } else if (c == acceptCommand) {
            if (formState == 3) {
                aborted = false;
                startGame();
            }
        } else if (c == declineCommand) {
            if (formState == 3) {
                aborted = true;
                declineChallenge();
            }
        } else if (c == continueCommand) {
            // Acts only if no game has started. stopRequested and aborted make SnoodListener
            // ignore further challenges and messages, and our own request is withdrawn.
            if (!sessionActive) {
                stopRequested = true;
                aborted = true;
                withdrawChallenge();
                showNotice();
            }
        } else if (c == reloadCommand) {
            if (formState == 3) {
                showState(3);
            }
        } else if (c == nextCommand) {
            // Next on the player list opens the info form through 0x11. It does nothing while
            // idle, as when only the default group is shown.
            if (formState == 3) {
                if (!idle) {
                    showState(17);
                }
            }
            if (formState == 0) {
                int idx = mainMenu.getSelectedIndex();
                switch (idx) {
                case 0:
                    showState(2);
                    break;
                case 1:
                    showRecentScores();
                    break;
                case 2:
                    showScoreForm();
                    break;
                }
            } else if (formState == 2) {
                if (!idle) {
                    if (snoodChoiceList.size() >= 1) {
                        int idx = snoodChoiceList.getSelectedIndex();
                        String entry = snoodChoiceList.getString(idx);
                        // Maps the chosen snood name to its URL. loadServers later reads
                        // selectedUrl.
                        selectedUrl = (String) snoodTable.get(entry);
                        showState(1);
                    }
                }
            } else if (formState == 1) {
                if (!idle) {
                    if (serverChoiceList.size() >= 1) {
                        int idx = serverChoiceList.getSelectedIndex();
                        // serverNames[idx] is valid because list rows were appended in the same
                        // order. idle blocks this path when there are no servers.
                        serverUrl = (String) serverTable.get(serverNames[idx]);
                        formState = 5;
                        showActionMenu();
                    }
                }
            } else if (formState == 5) {
                int idx = actionList.getSelectedIndex();
                if (idx == 0) {
                    showLoginForm();
                    // formState is set after the form is shown, so Retry on the login form replays
                    // showState with 6 or 7.
                    formState = 6;
                } else if (idx == 1) {
                    showLoginForm();
                    formState = 7;
                }
            }
        }
    }
}
