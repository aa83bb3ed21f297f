/*
 * Receives network session callbacks and turns them into changes on the shared SnoodUi flags and
 * screens. An incoming challenge is accepted at once when it comes from the player this device
 * challenged, and otherwise raises a confirm dialog. An accepted answer to our own challenge
 * starts the session. Messages during an active session carry numeric scores, which go to the
 * application's result handler.
 */
import java.util.Hashtable;

public final class SnoodListener implements SessionListener {

    private final SnoodUi owner;

    public SnoodListener(SnoodUi ui) {
        owner = ui;
    }

    public void onChallenge(String name, String info) {
        // pendingRequest is set by the first challenge, even an ignored one, and only loadPlayers
        // clears it, so later challenges do nothing until the player list is reloaded.
        if (!owner.pendingRequest) {
            owner.pendingRequest = true;
            if (!owner.stopRequested && !owner.sessionActive) {
                if (!owner.hasSelection) {
                    owner.showChallengeDialog(name, info);
                } else {
                    if (owner.selectedPlayer.equals(name)) {
                        owner.opponentName = owner.selectedPlayer;
                        owner.startGame();
                    }
                }
            }
        }
    }

    public void onChallengeWithdrawn(String name) {
        if (!owner.sessionActive) {
            if (name.equals(owner.opponentName)) {
                if (owner.pendingRequest) {
                    owner.showNotice();
                }
            }
        }
    }

    public void onAnswer(long id, String name, boolean ok, String info) {
        if (ok) {
            owner.aborted = false;
            try {
                owner.session.startSession();
            } catch (NetworkException ne) {
                owner.showWarning();
                return;
            }
            owner.opponentName = name;
            owner.showState(8);
            System.out.println("this");
            owner.startTime = System.currentTimeMillis();
            owner.sessionActive = true;
        } else {
            owner.showAlert();
        }
    }

    public void onNoAnswer(long id, int code) {
        if (!owner.sessionActive) {
            owner.showWarning();
        }
    }

    public void onMessage(String sender, Hashtable table) {
        if (!owner.aborted) {
            if (owner.sessionActive) {
                try {
                    // Heartbeats are skipped. A missing or non-numeric msg throws inside the try
                    // and is dropped silently.
                    if (!((String) table.get("msg")).equals("heartbeat")) {
                        int score = Integer.parseInt((String) table.get("msg"));
                        SnoodUi.app.handleResult(score);
                    }
                } catch (Exception e) { }
            }
        }
    }

    public void onData(Hashtable table) { }

}
