/*
 * Builds every menu list, text page and yes/no form of the game's interface from a state number,
 * and turns LCDUI commands into state changes or calls on the game and its board. setState(n)
 * stores the state and builds a fresh List or Form for it, and commandAction branches on the
 * stored state to pick the next screen. State 0 leads to 5, 13, 12 or the quit form. State 5 leads
 * to the play lists 1 and 2 and their level lists 6 and 7. The result pages (9, 10, 15, 16, 18,
 * 19) lead to the score form or a restarted level. Game access goes through a static reference set
 * by the constructor, so one MenuScreen must exist before any screen is built.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class MenuScreen implements CommandListener {
    // Drives the menu lists, text screens and confirmation forms by state number.
    Form textForm;
    /**
     * Rebuilt by the list states (0, 1, 2, 5, 6, 7, 8, 12, 20, 22); commandAction reads its
     * selected row, and setState adds selectCommand to it at the end of every call.
     */
    List list;
    StringBuffer buffer;
    Command okCommand;
    Command backCommand;
    /**
     * CANCEL-type command; commandAction maps any command other than okCommand and backCommand on
     * a non-confirmation screen onto it, so it stands for a chosen row.
     */
    private Command selectCommand;
    /**
     * Set when help or options is opened from state 8; the next OK or back in state 4, 5, 12 or 13
     * then rebuilds state 8 instead of state 0 and clears the flag.
     */
    boolean pendingReturn;
    /**
     * Changed only by the constructor (0) and setState; commandAction and onFire branch on it.
     */
    int state;
    /**
     * Reset to 0 by setState and refreshed from list only in the selection branch of
     * commandAction.
     */
    int selectedIndex;
    /**
     * Static so that commandAction can recognise the form with equals; it is nulled when answered
     * with the CANCEL-type command.
     */
    public static Form quitForm;
    /**
     * Nulled after either answer, before options state 12 is rebuilt.
     */
    public static Form confirmForm;
    /**
     * When true, state 22 carries menuCommand instead of okCommand, and a language pick goes to
     * state 0 instead of 12; the pick clears the flag.
     */
    boolean alternateMode;
    String[] items;
    /**
     * Copied from Snood2.extendedMode at construction; when true, state 0 gets mainItem1 as row 1
     * and the later rows move down by one.
     */
    boolean extended;
    /**
     * Static and reassigned by each constructor call, so every instance uses the game passed most
     * recently.
     */
    static Snood2 game;
    /**
     * Empty-label OK command; it never matches okCommand or backCommand by identity, so
     * commandAction handles it as a selection.
     */
    Command menuCommand;

    public void setAlternateMode(boolean alternateMode) {
        this.alternateMode = alternateMode;
    }

    public int getState() {
        return this.state;
    }

    /**
     * The commands are created first so that any setState call can attach them; no list or form
     * exists until setState runs.
     */
    public MenuScreen(Snood2 game) {
        this.alternateMode = false;
        this.textForm = null;
        this.list = null;
        this.buffer = null;
        this.okCommand = null;
        this.backCommand = null;
        this.initCommands();
        MenuScreen.game = game;
        this.extended = Snood2.extendedMode;
        this.state = 0;
        this.menuCommand = new Command("", Command.OK, 1);
    }

    /**
     * okCommand and backCommand are both OK type and differ only in label, and commandAction
     * treats them the same. Calling this again replaces all three objects, so commands already
     * attached to screens no longer match the identity checks in commandAction.
     */
    public void initCommands() {
        this.okCommand = new Command(Snood2.okLabel, Command.OK, 1);
        this.backCommand = new Command(Snood2.backLabel, Command.OK, 1);
        this.selectCommand = new Command(Snood2.selectLabel, Command.CANCEL, 1);
    }

    /**
     * Redisplays without rebuilding: 0 shows list, 1 shows textForm, and any other value does
     * nothing.
     */
    public void show(int n) {
        switch (n) {
            case 0: {
                MenuScreen.game.showDisplay(this.list);
                break;
            }
            case 1: {
                MenuScreen.game.showDisplay(this.textForm);
            }
        }
    }

    /**
     * Stores the state, resets selectedIndex to 0 and builds a new Displayable, so the earlier
     * highlight is lost. Most cases show the result at once, but 0 and 22 leave that to the
     * caller. State numbers not listed (such as 3 or 4) build nothing and only change state.
     */
    public void setState(int state) {
        this.state = state;
        this.selectedIndex = 0;
        switch (state) {
            case 8: {
                // In-game list: in commandAction, rows 0 to 3 lead to game.resume, help, options
                // and board.quitGame.
                this.items = new String[]{MenuScreen.game.mainItemAlt0, MenuScreen.game.mainItem2, MenuScreen.game.mainItem3, MenuScreen.game.mainItemAlt3};
                this.list = new List("Star Wars: PB", Choice.IMPLICIT, this.items, null);
                this.list.addCommand(this.menuCommand);
                this.list.setCommandListener(this);
                MenuScreen.game.showDisplay(this.list);
                break;
            }
            case 0: {
                // With extended set the rows are mainItem0, 1, 2, 3, 4; without it mainItem1 is
                // dropped, so a pick of row 1 means state 13 instead of openOnline.
                if (this.extended) {
                    this.items = new String[]{MenuScreen.game.mainItem0, MenuScreen.game.mainItem1, MenuScreen.game.mainItem2, MenuScreen.game.mainItem3, MenuScreen.game.mainItem4};
                } else {
                    this.items = new String[]{MenuScreen.game.mainItem0, MenuScreen.game.mainItem2, MenuScreen.game.mainItem3, MenuScreen.game.mainItem4};
                }
                this.list = new List("Star Wars: PB", Choice.IMPLICIT, this.items, null);
                this.list.addCommand(this.menuCommand);
                this.list.setCommandListener(this);
                // The list is not shown here; every caller of setState(0) in this class follows it
                // with showDisplay(list).
                break;
            }
            case 1: 
            case 2: {
                // States 1 and 2 share the same two rows, and commandAction tells them apart:
                // state 1 uses board mode 0 and state 2 uses mode 1.
                String[] items = new String[]{MenuScreen.game.playItem0, MenuScreen.game.playItem1};
                this.items = items;
                this.list = new List("Star Wars: PB", Choice.IMPLICIT, this.items, null);
                this.list.addCommand(this.okCommand);
                this.list.setCommandListener(this);
                MenuScreen.game.showDisplay(this.list);
                break;
            }
            case 5: {
                // In commandAction, rows 0, 1 and 2 lead to states 1, 2 and 21.
                String[] items = new String[]{MenuScreen.game.settingsItem0, MenuScreen.game.settingsItem1, MenuScreen.game.settingsItem2};
                this.items = items;
                this.list = new List("Star Wars: PB", Choice.IMPLICIT, this.items, null);
                this.list.addCommand(this.okCommand);
                this.list.setCommandListener(this);
                MenuScreen.game.showDisplay(this.list);
                break;
            }
            case 12: {
                // The label follows the current GameBoard.soundEnabled, and the list is rebuilt
                // after each toggle so that row 2 shows the new value.
                final String text = GameBoard.soundEnabled ? MenuScreen.game.soundOn : MenuScreen.game.soundOff;
                final String[] items2 = new String[4];
                items2[0] = MenuScreen.game.soundItem;
                items2[1] = MenuScreen.game.optionsItem;
                items2[2] = text;
                items2[3] = MenuScreen.game.optionsBack;
                this.items = items2;
                this.list = new List("Star Wars: PB", Choice.IMPLICIT, this.items, null);
                this.list.addCommand(this.okCommand);
                this.list.setCommandListener(this);
                MenuScreen.game.showDisplay(this.list);
                break;
            }
            case 6: 
            case 7: {
                // Nine rows; commandAction passes the chosen row index straight to board.setLevel,
                // so row k sets level k.
                String[] items = new String[]{MenuScreen.game.sessionItem0, MenuScreen.game.sessionItem1, MenuScreen.game.sessionItem2, MenuScreen.game.sessionItem3, MenuScreen.game.sessionItem4, MenuScreen.game.sessionItem5, MenuScreen.game.sessionItem6, MenuScreen.game.sessionItem7, MenuScreen.game.sessionItem8};
                this.items = items;
                this.list = new List("Star Wars: PB", Choice.IMPLICIT, this.items, null);
                this.list.addCommand(this.okCommand);
                this.list.setCommandListener(this);
                MenuScreen.game.showDisplay(this.list);
                break;
            }
            case 13: {
                String text = MenuScreen.game.getHelpText();
                // The help text is passed through game.textFor before it is put on the form.
                text = MenuScreen.game.textFor(text);
                this.items = new String[]{text};
                this.textForm = new Form("");
                this.textForm.append(this.items[0]);
                this.textForm.addCommand(this.okCommand);
                this.textForm.setCommandListener(this);
                MenuScreen.game.showDisplay(this.textForm);
                break;
            }
            case 11: {
                // No command and no listener are attached, so commandAction receives nothing from
                // this form.
                this.items = new String[]{MenuScreen.game.emptyText};
                this.textForm = new Form("");
                this.textForm.append(this.items[0]);
                MenuScreen.game.showDisplay(this.textForm);
                break;
            }
            case 14: {
                final String replace = MenuScreen.game.textFor(MenuScreen.game.getAboutText());
                // The about text must contain "1.7". Its first occurrence is replaced by
                // Snood2.versionSuffix, so "v1.7 x" becomes "v" + suffix + " x". If it is absent,
                // indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
                final int index = replace.indexOf("1.7");
                final String s = replace.substring(0, index) + Snood2.versionSuffix + replace.substring(index + 3, replace.length());
                this.items = new String[]{s};
                this.textForm = new Form("");
                this.textForm.append(this.items[0]);
                this.textForm.addCommand(this.okCommand);
                this.textForm.setCommandListener(this);
                MenuScreen.game.showDisplay(this.textForm);
                break;
            }
            case 17: {
                this.items = new String[]{MenuScreen.game.infoText};
                this.textForm = new Form("");
                this.textForm.append(this.items[0]);
                this.textForm.addCommand(this.backCommand);
                this.textForm.setCommandListener(this);
                MenuScreen.game.showDisplay(this.textForm);
                // board.freeCells runs after the page is already on screen; states 10, 16 and 19
                // do the same.
                MenuScreen.game.board.freeCells();
                break;
            }
            case 10: 
            case 16: 
            case 19: {
                // Three lines: scoreHeader, scoreTotal and the current board score indented by a
                // space.
                this.items = new String[]{MenuScreen.game.scoreHeader + '\n' + MenuScreen.game.scoreTotal + '\n' + " " + MenuScreen.game.board.getScore()};
                this.textForm = new Form("");
                this.textForm.append(this.items[0]);
                this.textForm.addCommand(this.backCommand);
                this.textForm.setCommandListener(this);
                MenuScreen.game.showDisplay(this.textForm);
                MenuScreen.game.board.freeCells();
                break;
            }
            case 9: 
            case 15: 
            case 18: {
                // The bonus is 2000 minus board.getEarnings, with 10 used once that goes negative:
                // 1500 gives 500, and 2300 gives -300, which becomes 10.
                int earnings = 2000 - MenuScreen.game.board.getEarnings();
                if (earnings < 0) {
                    earnings = 10;
                }
                // The page shows a fixed "+ 1000" bonus, the shot count, the computed bonus and
                // the current board score, with blank lines between them.
                this.items = new String[]{MenuScreen.game.scoreTitle + '\n' + '\n' + MenuScreen.game.scoreBonus + '\n' + "+ 1000" + '\n' + '\n' + MenuScreen.game.scoreShots + '\n' + " " + MenuScreen.game.board.getShotCount() + '\n' + '\n' + MenuScreen.game.scoreBonusLine + '\n' + "+ " + earnings + '\n' + '\n' + MenuScreen.game.scoreTotal + '\n' + " " + MenuScreen.game.board.getScore()};
                this.textForm = new Form("");
                this.textForm.append(this.items[0]);
                this.textForm.addCommand(this.backCommand);
                this.textForm.setCommandListener(this);
                MenuScreen.game.showDisplay(this.textForm);
                break;
            }
            case 20: {
                this.items = new String[]{MenuScreen.game.noGamesText};
                // Untitled one-row list with no command; the implicit select on row 0 reaches
                // commandAction and calls board.forfeit.
                this.list = new List("", Choice.IMPLICIT, this.items, null);
                this.list.setCommandListener(this);
                MenuScreen.game.showDisplay(this.list);
                break;
            }
            case 21: {
                // Each heading is followed by a mode name and that mode's stored score, as read
                // from game.getClassicName/Score and game.getShiftingName/Score.
                this.items = new String[]{MenuScreen.game.statsHeader1 + '\n' + MenuScreen.game.getClassicName() + ":" + '\n' + MenuScreen.game.getClassicScore() + '\n' + '\n' + MenuScreen.game.statsHeader2 + '\n' + MenuScreen.game.getShiftingName() + ":" + '\n' + MenuScreen.game.getShiftingScore()};
                this.textForm = new Form("");
                this.textForm.append(this.items[0]);
                this.textForm.addCommand(this.okCommand);
                this.textForm.setCommandListener(this);
                MenuScreen.game.showDisplay(this.textForm);
                break;
            }
            case 22: {
                final String[] items3 = new String[5];
                // The language names are literals; commandAction passes the chosen row index to
                // game.select.
                items3[0] = "English";
                items3[1] = "Fran\u00e7ais";
                items3[2] = "Italiano";
                items3[3] = "Deutsch";
                items3[4] = "Espa\u00f1ol";
                this.items = items3;
                this.list = new List("Star Wars: PB", Choice.IMPLICIT, this.items, null);
                // A list with alternateMode set carries menuCommand instead of okCommand, so its
                // only exit is picking a row.
                if (!this.alternateMode) {
                    this.list.addCommand(this.okCommand);
                }
                this.list.setCommandListener(this);
                if (this.alternateMode) {
                    this.list.addCommand(this.menuCommand);
                    break;
                }
                break;
            }
        }
        // Runs after every case, including those that build only textForm; in those cases the
        // command goes onto the previously built list, which stays off screen. It needs list to be
        // non-null, so the first state set cannot be a text-only state.
        this.list.addCommand(this.selectCommand);
    }

    @Override
    public void commandAction(final Command command, final Displayable displayable) {
        // Commands other than okCommand and backCommand are folded into selectCommand, so both
        // menuCommand and the implicit List.SELECT_COMMAND count as choosing a row. On the two
        // confirmation forms the real command is kept so that its type can be checked.
        final Command command2 = (command == this.backCommand || command == this.okCommand || displayable.equals(MenuScreen.confirmForm) || displayable.equals(MenuScreen.quitForm)) ? command : this.selectCommand;
        // The yes command is OK type and the no command is BACK type. Either way the form is
        // dropped and options state 12 is rebuilt and shown. The form's own commands are new
        // objects, so neither branch further down runs for them.
        if (displayable.equals(MenuScreen.confirmForm)) {
            if (command2.getCommandType() == Command.OK) {
                MenuScreen.game.destroyApp(true);
            }
            MenuScreen.confirmForm = null;
            this.setState(12);
            MenuScreen.game.showDisplay(this.list);
        }
        // The yes command (OK type) exits. The no command (CANCEL type) returns to state 0, which
        // has to be shown explicitly because setState(0) does not show it.
        if (displayable.equals(MenuScreen.quitForm)) {
            if (command2.getCommandType() == Command.OK) {
                MenuScreen.game.destroyApp(true);
            } else {
                MenuScreen.quitForm = null;
                this.setState(0);
                MenuScreen.game.showDisplay(this.list);
            }
        }
        // OK and back act the same way: level lists return to their play list, play lists return
        // to state 5, and states 17 and 21 also return to 5.
        if (command2 == this.okCommand || command2 == this.backCommand) {
            if (this.state == 6) {
                this.setState(1);
            } else if (this.state == 7) {
                this.setState(2);
            } else if (this.state == 1 || this.state == 2) {
                this.setState(5);
            } else if (this.state == 5 || this.state == 4 || this.state == 13 || this.state == 12) {
                // Opened from the in-game list, so it returns there and clears the flag.
                if (this.pendingReturn) {
                    this.setState(8);
                    this.pendingReturn = false;
                } else {
                    this.setState(0);
                    MenuScreen.game.showDisplay(this.list);
                }
            } else if (this.state == 14) {
                this.setState(12);
                this.items = null;
            } else if (this.state == 22) {
                // Ignored in alternate mode, where no okCommand is on the list anyway.
                if (!this.alternateMode) {
                    this.setState(12);
                }
            } else if (this.state == 9) {
                // Multiplayer always goes to the score form. Otherwise the score form opens only
                // when the score beats the stored best for the board's mode; if it does not,
                // startLevel(mode, 1) runs without resetting the score.
                if (MenuScreen.game.board.isMultiplayer()) {
                    MenuScreen.game.showScoreForm();
                } else if (MenuScreen.game.board.isClassic()) {
                    if (MenuScreen.game.board.getScore() > MenuScreen.game.getClassicScore()) {
                        MenuScreen.game.showScoreForm();
                    } else {
                        MenuScreen.game.board.startLevel(0, 1);
                    }
                } else if (MenuScreen.game.board.isShifting()) {
                    if (MenuScreen.game.board.getScore() > MenuScreen.game.getShiftingScore()) {
                        MenuScreen.game.showScoreForm();
                    } else {
                        MenuScreen.game.board.startLevel(1, 1);
                    }
                }
            } else if (this.state == 10) {
                // Same as state 9, except that the score is reset before the level restarts.
                if (MenuScreen.game.board.isMultiplayer()) {
                    MenuScreen.game.showScoreForm();
                } else if (MenuScreen.game.board.isClassic()) {
                    if (MenuScreen.game.board.getScore() > MenuScreen.game.getClassicScore()) {
                        MenuScreen.game.showScoreForm();
                    } else {
                        MenuScreen.game.board.resetScore();
                        MenuScreen.game.board.startLevel(0, 1);
                    }
                } else if (MenuScreen.game.board.isShifting()) {
                    if (MenuScreen.game.board.getScore() > MenuScreen.game.getShiftingScore()) {
                        MenuScreen.game.showScoreForm();
                    } else {
                        MenuScreen.game.board.resetScore();
                        MenuScreen.game.board.startLevel(1, 1);
                    }
                }
            } else if (this.state == 15 || this.state == 16) {
                // State 16 resets the score before comparing it with the stored best, so the
                // comparison uses the reset score.
                if (this.state == 16) {
                    MenuScreen.game.board.resetScore();
                }
                if (MenuScreen.game.board.getScore() > MenuScreen.game.getClassicScore()) {
                    MenuScreen.game.showScoreForm();
                } else {
                    MenuScreen.game.board.startLevel(0, 2);
                }
            } else if (this.state == 18 || this.state == 19) {
                if (this.state == 19) {
                    MenuScreen.game.board.resetScore();
                }
                if (MenuScreen.game.board.getScore() > MenuScreen.game.getShiftingScore()) {
                    MenuScreen.game.showScoreForm();
                } else {
                    MenuScreen.game.board.startLevel(1, 2);
                }
            } else if (this.state == 17) {
                this.setState(5);
            } else if (this.state == 21) {
                this.setState(5);
            }
        } else if (command2 == this.selectCommand) {
            // Read fresh from the list just answered; all lists built here have at least one row.
            this.selectedIndex = this.list.getSelectedIndex();
            if (this.state == 0) {
                if (this.extended) {
                    // Extended rows: 0 opens state 5, 1 calls game.openOnline, 2 opens help (13),
                    // 3 opens options (12) and 4 opens the quit form.
                    switch (this.selectedIndex) {
                        case 0: {
                            this.setState(5);
                            break;
                        }
                        case 1: {
                            MenuScreen.game.openOnline();
                            break;
                        }
                        case 2: {
                            this.setState(13);
                            break;
                        }
                        case 3: {
                            this.setState(12);
                            break;
                        }
                        case 4: {
                            this.showQuitForm();
                            break;
                        }
                    }
                } else {
                    // Without the extended row, the same actions sit one row higher from row 1 on.
                    switch (this.selectedIndex) {
                        case 0: {
                            this.setState(5);
                            break;
                        }
                        case 1: {
                            this.setState(13);
                            break;
                        }
                        case 2: {
                            this.setState(12);
                            break;
                        }
                        case 3: {
                            this.showQuitForm();
                            break;
                        }
                    }
                }
            } else if (this.state == 12) {
                // Only one of these tests can match, because selectedIndex is fixed before them.
                if (this.selectedIndex == 0) {
                    this.setState(22);
                    MenuScreen.game.showDisplay(this.list);
                }
                if (this.selectedIndex == 1) {
                    this.setState(14);
                }
                if (this.selectedIndex == 2) {
                    if (GameBoard.soundEnabled) {
                        GameBoard.soundEnabled = false;
                        this.setState(12);
                        this.list.setSelectedIndex(2, false);
                        MenuScreen.game.showDisplay(this.list);
                    } else {
                        GameBoard.soundEnabled = true;
                        this.setState(12);
                        this.list.setSelectedIndex(2, false);
                        MenuScreen.game.showDisplay(this.list);
                    }
                    // Settings are saved after every sound toggle, whichever way it went.
                    MenuScreen.game.saveSettings();
                }
                // Row 3 opens a confirmation form; its OK-type yes exits and its BACK-type no
                // returns to state 12.
                if (this.selectedIndex == 3) {
                    (MenuScreen.confirmForm = new Form("")).append(Snood2.quitText);
                    MenuScreen.confirmForm.addCommand(new Command(Snood2.quitYes, Command.OK, 0));
                    MenuScreen.confirmForm.addCommand(new Command(Snood2.quitNo, Command.BACK, 0));
                    MenuScreen.confirmForm.setCommandListener(this);
                    MenuScreen.game.showDisplay(MenuScreen.confirmForm);
                }
            } else if (this.state == 22) {
                // Both branches clear alternateMode and save settings; they differ only in going
                // to state 0 (shown explicitly) or to state 12.
                MenuScreen.game.select(this.selectedIndex);
                if (this.alternateMode) {
                    this.alternateMode = false;
                    MenuScreen.game.saveSettings();
                    this.setState(0);
                    MenuScreen.game.showDisplay(this.list);
                } else {
                    this.alternateMode = false;
                    MenuScreen.game.saveSettings();
                    this.setState(12);
                }
            } else if (this.state == 20) {
                switch (this.selectedIndex) {
                    case 0: {
                        MenuScreen.game.board.forfeit();
                        break;
                    }
                }
            } else if (this.state == 5) {
                // Row 0 opens play list 1 (mode 0), row 1 opens play list 2 (mode 1), and row 2
                // opens the stats page 21.
                if (this.selectedIndex == 0) {
                    this.setState(1);
                } else if (this.selectedIndex == 1) {
                    this.setState(2);
                } else if (this.selectedIndex == 2) {
                    this.setState(21);
                }
            } else if (this.state == 1) {
                // Row 0 opens the level list; row 1 starts mode 0 directly with startLevel(0, 2).
                if (this.selectedIndex == 0) {
                    this.setState(6);
                } else if (this.selectedIndex == 1) {
                    MenuScreen.game.board.startLevel(0, 2);
                }
            } else if (this.state == 2) {
                if (this.selectedIndex == 0) {
                    this.setState(7);
                } else if (this.selectedIndex == 1) {
                    MenuScreen.game.board.startLevel(1, 2);
                }
            } else if (this.state == 6) {
                // The row index becomes the level before startLevel(mode, 1); state 7 does the
                // same for mode 1.
                MenuScreen.game.board.setLevel(this.selectedIndex);
                MenuScreen.game.board.startLevel(0, 1);
            } else if (this.state == 7) {
                MenuScreen.game.board.setLevel(this.selectedIndex);
                MenuScreen.game.board.startLevel(1, 1);
            } else if (this.state == 8) {
                // Rows 1 and 2 set pendingReturn so that leaving help or options comes back to
                // this list.
                if (this.selectedIndex == 0) {
                    MenuScreen.game.resume();
                } else if (this.selectedIndex == 1) {
                    this.pendingReturn = true;
                    this.setState(13);
                } else if (this.selectedIndex == 2) {
                    this.pendingReturn = true;
                    this.setState(12);
                } else if (this.selectedIndex == 3) {
                    MenuScreen.game.board.quitGame();
                }
            }
        }
    }

    /**
     * The yes command is OK type, which exits in commandAction, and the no command is CANCEL type,
     * which returns to state 0; the body text is Snood2.aboutText.
     */
    public void showQuitForm() {
        (MenuScreen.quitForm = new Form("")).addCommand(new Command(Snood2.quitYes, Command.OK, 0));
        MenuScreen.quitForm.addCommand(new Command(Snood2.quitNo, Command.CANCEL, 0));
        MenuScreen.quitForm.append(Snood2.aboutText);
        MenuScreen.quitForm.setCommandListener(this);
        MenuScreen.game.showDisplay(MenuScreen.quitForm);
    }

    /**
     * Restarts straight from a result page without the high-score check that commandAction makes.
     * States 10, 16 and 19 reset the score first; for example, state 16 resets and then calls
     * startLevel(0, 2). Any other state does nothing.
     */
    public void onFire() {
        if (this.state == 16 || this.state == 19 || this.state == 10) {
            MenuScreen.game.board.resetScore();
        }
        if (this.state == 15 || this.state == 16) {
            MenuScreen.game.board.startLevel(0, 2);
        } else if (this.state == 18 || this.state == 19) {
            MenuScreen.game.board.startLevel(1, 2);
        } else if (this.state == 9 || this.state == 10) {
            if (MenuScreen.game.board.isClassic()) {
                MenuScreen.game.board.startLevel(0, 1);
            } else if (MenuScreen.game.board.isShifting()) {
                MenuScreen.game.board.startLevel(1, 1);
            }
        }
    }
}
