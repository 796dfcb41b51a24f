/*
 * Plays one sound track at a time through a single media Player. createPlayer must run before
 * play, since play starts whatever player exists. The listener callback tracks the playing flag
 * and restarts the track when looping is set. Volume is kept here in steps of ten and reapplied to
 * each new player.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements SoundBank, PlayerListener 
{
	private Player player;
	private boolean playing = false;
	private boolean looping = false;
	private VolumeControl volumeControl;
	
	/** 0 = midi, 1 = wav, 2 = mp3 */
	public int format = 2;
	private int volume = 70;
	
	public final boolean hasPlayer() { return this.player != null; }
	
	public final void createPlayer(byte id) throws IOException, MediaException
	{ releasePlayer();
		
		// format picks the column of SoundBank.paths: 0 reads column 1 as MIDI, 1 reads column 2
		// as WAV, and 2 reads column 0 as MP3.
		switch (format)
		{
		case 0: player = Manager.createPlayer(this.getClass().getResourceAsStream(SoundBank.paths[id][1]), "audio/midi"); break;
		case 1: player = Manager.createPlayer(this.getClass().getResourceAsStream(SoundBank.paths[id][2]), "audio/x-wav"); break;
		case 2: player = Manager.createPlayer(this.getClass().getResourceAsStream(SoundBank.paths[id][0]), "audio/mpeg"); break;
		}
		
	    // The player must be realized before getControl can look up the volume control. Without
	    // such a control volumeControl stays null, and volume changes do nothing.
	    player.realize();
	    player.addPlayerListener(this);
        
        volumeControl = (VolumeControl)player.getControl("VolumeControl");
        if (volumeControl != null) volumeControl.setLevel(this.volume);
	}
  
	public final void playerUpdate(Player player1, String type, Object obj)
	{
		try
		{
			if (type == PlayerListener.STARTED)
				this.playing = true;
			else if (type == PlayerListener.END_OF_MEDIA)
			{
				this.playing = false;
				// At end of media the track is stopped and rewound to zero, so a looping start
				// replays it from the beginning.
				this.player.stop();
				this.player.setMediaTime(0L);
				
				if (this.looping)
					this.player.start();
			}
			else if (type == PlayerListener.STOPPED
					|| type == PlayerListener.ERROR
					|| type == PlayerListener.DEVICE_UNAVAILABLE
					|| type == PlayerListener.CLOSED)
			{
				this.playing = false;
				this.player.stop();
			}
			else if (type == PlayerListener.VOLUME_CHANGED)
				this.player.getControl("volumeChanged");
		}
		catch (Exception ex)
		{
		}
	}
	
	public final void releasePlayer()
	{
		if (this.player != null)
		{
			try
			{
				this.player.stop();
			}
			catch (MediaException ex)
			{
				ex.printStackTrace();
			}
			
			this.player.deallocate();
			this.player.close();
			this.player = null;
			
			System.gc();
		}
	}
	
	public final void play(boolean loop)
	{
		this.looping = loop;
        
        try
        {
        	// Skips start when the listener has already reported STARTED, so a running track is
        	// not restarted.
        	if (this.playing == false)
        		this.player.start();
        }
        catch (MediaException ex)
        {
        }
	}
	
	public final void adjustVolume(boolean increase)
	{
		if (this.volumeControl == null) return;
		
		if (increase)
		{
			// The volume is clamped to 0..100; from the initial 70, four increases give 80, 90,
			// 100, 100.
			this.volume += 10;
			
			if (this.volume > 100)
				this.volume = 100;
            
			this.volumeControl.setLevel(this.volume);
		}
		else
		{
			this.volume -= 10;
			
			if (this.volume < 0)
				this.volume = 0;
			
	        this.volumeControl.setLevel(this.volume);
		}
	}
	
	public final int getVolume() {
		if (this.volumeControl == null)
			return 0;
		
		return this.volumeControl.getLevel();
	}
}
