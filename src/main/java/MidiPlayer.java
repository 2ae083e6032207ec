/*
 * Loads each named MIDI resource into a realized Player in a static array, so slots follow the
 * order of the names. play stores an index and loop count and restarts that player unless muted;
 * stopPlayer rewinds and frees one player, and releaseAll stops, frees and closes every one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer {
   
   public int currentIndex, loopCount;
   public static boolean muted = false;

   public static Player[] players;

    public MidiPlayer(String names[]) {
	    try {
		    this.players = new Player[names.length];
		    for (int i = 0; i < names.length; i++) {
			    InputStream inputStream = this.getClass().getResourceAsStream(names[i]);
			    // An exception while loading ends the loop, leaving later slots null; stopPlayer
			    // and releaseAll skip null slots.
			    try {
				    this.players[i] = Manager.createPlayer(inputStream, "audio/midi");
				    this.players[i].realize();
			    } finally {
				    inputStream.close();
			    }
		    }
	    } catch(Exception e) { e.printStackTrace(); }
    }
	
    public static void releaseAll()
    {
	for (int i = 0; i < players.length; i++)
	    if (players[i] != null)
	    {
		try {
		    if (players[i].getState() == Player.STARTED) players[i].stop();
		    players[i].deallocate();
		    players[i].close();
		    players[i] = null;
		} catch (Exception e) {}
	    }
    }
	
    public final void play(int index, int loopCount)
    {
	if (muted) return;
	currentIndex = index;
	this.loopCount = loopCount;
	startCurrent();
    }

    public final void realize(int index)
    {
	try { players[index].realize();}
	catch(Exception e) { e.printStackTrace(); }
    }
	
    private void startCurrent() {
	try {
	    // A started player must be stopped before setLoopCount is allowed, so it is stopped and
	    // deallocated first.
	    if (players[currentIndex].getState() == Player.STARTED)
            {
		players[currentIndex].stop();
		players[currentIndex].deallocate();
	    }
	    players[currentIndex].setLoopCount(loopCount);
	    players[currentIndex].start();
	} catch(Exception e){ e.printStackTrace(); }
    }
	
    public final void stopPlayer(int index)
    {
	if (players[index] == null) return;
        // Rewinding makes the next start play from the beginning; its own try lets stop and
        // deallocate still run if it fails.
        try { players[index].setMediaTime(0); }
        catch(Exception e) { e.printStackTrace(); }
        try
	    {
                players[index].stop();
                players[index].deallocate();
	    }
        catch(Exception e) { e.printStackTrace(); }
    }
}
