/*
 * Plays MIDI through MMAPI players on a background thread. loadMidi creates a player in slot 0
 * from a byte array; play stops the current player, records the slot and wakes the thread, which
 * realizes and starts it. playerUpdate starts a player again when the device becomes available. If
 * the slot is cleared by stopPlayback before the thread wakes, the thread leaves its loop and
 * ends.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer
        implements Runnable, PlayerListener
{
    private Player[] audioPlayers;
    /**
     * -1 means no player is active.
     */
    private int activePlayerIndex = -1;
    private boolean startPending;

    public MidiPlayer()
    {
        this.audioPlayers = new Player[10];
        try
        {
            Thread player = new Thread(this);
            player.start();
        }
        catch(Exception e)
        {

        }
    }

    public final void run()
    {
        try
        {
            // Waiting and the notify in play use the same monitor, so a wake-up between the check
            // and wait is not lost.
            synchronized(this)
            {
                while(true)
                {
                    while(!this.startPending)
                    {
                        wait();
                    }
                    this.startPending = false;
                    if(this.activePlayerIndex >= 0)
                    {
                        try
                        {
                            this.audioPlayers[this.activePlayerIndex].realize();
                            this.audioPlayers[this.activePlayerIndex].start();
                        }
                        catch(Exception e)
                        {

                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    public final void playerUpdate(Player pPlayer, String eventName,
            Object eventData)
    {

        // When the device comes back and the player isn't running, start it again.
        if((eventName == "deviceAvailable") && (pPlayer.getState()
                != Player.STARTED))
        {
            try
            {
                pPlayer.start();
            }
            catch(Exception e)
            {

            }
        }
    }

    /**
     * Always fills slot 0, replacing any earlier player there; returns false if creating the
     * player fails.
     */
    public final boolean loadMidi(byte[] pData, int pOffset, int pLength)
    {
        boolean success = true;
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(pData);
            this.audioPlayers[0] = Manager.createPlayer(byteStream,
                    "audio/midi");
            byteStream.close();
        }
        catch(Exception e)
        {
            success = false;
        }
        return success;
    }

    public final boolean stopPlayback()
    {
        boolean wasPlaying = false;
        if(this.activePlayerIndex != -1)
        {
            try
            {
                if(this.audioPlayers[activePlayerIndex] != null)
                {
                    this.audioPlayers[activePlayerIndex].stop();
                    this.audioPlayers[activePlayerIndex].deallocate();
                }
            }
            catch(Exception e)
            {

            }
            // Returns true only when slot 0 was the active one.
            wasPlaying = (this.activePlayerIndex == 0);
            activePlayerIndex = -1;
        }
        return wasPlaying;
    }

    public final boolean play(int pPlayer)
    {
        // An empty slot is ignored, yet the result is still true.
        if(this.audioPlayers[pPlayer] != null)
        {
            stopPlayback();
            this.activePlayerIndex = pPlayer;
            synchronized(this)
            {
                this.startPending = true;
                notify();
            }
        }
        return true;
    }
}
