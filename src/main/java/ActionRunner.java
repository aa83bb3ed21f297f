/**
 * Runs one SnoodUi operation on its own thread, chosen by the UI's screenCode when run starts;
 * code 19 submits play time and then reloads players, and codes not listed do nothing.
 */
class ActionRunner extends Thread
{
	private final SnoodUi game;

	ActionRunner( SnoodUi g )
    {
        game = g;
    }

    @Override
	public void run()
    {
        switch (game.screenCode){
			case 1:
				game.loadServers();
				break;
			case 2:
				game.loadSnoods();
				break;
			case 3:
				game.loadPlayers();
				break;
			case 6:
				game.login();
	            break;
			case 7:
				game.register();
				break;
			case 8:
				SnoodUi.app.startOnlineGame();
				break;
			case 16:
				game.connect();
	            break;
			case 17:
				game.challengePlayer();
	            break;
			case 18:
				game.submitPlayTime();
				break;
			case 19:
				game.submitPlayTime();
				game.loadPlayers();
				break;
			default: break;
        }
    }
}
