/*
 * Keeps one lazily created media Player per sound index from AudioTables and plays at most one of
 * them at a time. loadPlayer creates and realizes the player for an index. play starts it only
 * while sound is enabled and no other sound is marked playing. The listener callback and the stop
 * methods clear that mark, which is the state the synchronized methods share. releaseAll closes
 * every player so that loadPlayer can build it again.
 */
package src;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
   /**
    * Content types indexed by AudioTables.soundMimeTypes values, so those values must stay within
    * 0 to 3.
    */
   private static final String[] MIME_TYPES = new String[]{"audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi"};
   private boolean enabled = false;
   private ResourceArchive loader;
   /**
    * Index of the sound currently treated as playing, or -1; while it is set, play drops new
    * requests.
    */
   private int playingIndex = -1;
   /**
    * Last index passed to play, kept even when that call plays nothing, so play() can repeat it.
    */
   private int lastIndex = -1;
   private int[] priorities;
   private Player[] players;

   public SoundManager(ResourceArchive loader) {
      this.loader = loader;
      // Both arrays are sized to the sound table, so each sound index is also a slot here.
      int count = AudioTables.soundResources.length;
      this.priorities = new int[count];
      this.players = new Player[count];
   }

   /**
    * Called by a player for its events; end of media or any stop frees the single playing mark so
    * the next play can start.
    */
   public final synchronized void playerUpdate(Player player, String event, Object eventData) {
      if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("stoppedAtTime")) {
         this.playingIndex = -1;
      }

   }

   /**
    * Returns true without doing anything for an index out of range or a player already loaded.
    * Otherwise it builds the player from the archive stream with the table's content type,
    * registers this listener and realizes it. On any failure it closes what was opened, leaves the
    * slot null and returns false, so a later call can try again.
    */
   public final boolean loadPlayer(int index, int priority) {
      if (index >= 0 && index < this.players.length) {
         if (this.players[index] != null) {
            return true;
         }
      } else {
         return true;
      }

      InputStream stream = null;
      try {
         short resource = AudioTables.soundResources[index];
         short mimeType = AudioTables.soundMimeTypes[index];
         String contentType = MIME_TYPES[mimeType];
         stream = this.loader.openStream(resource);
         this.players[index] = Manager.createPlayer(stream, contentType);
         this.players[index].addPlayerListener(this);

         try {
            Thread.sleep(5L);
         } catch (InterruptedException ex) {
         }

         this.players[index].realize();
         this.priorities[index] = priority;
         System.gc();
         return true;
      } catch (Exception ex) {
         try {
            if (this.players[index] != null) {
               this.players[index].close();
            }
            if (stream != null) {
               stream.close();
            }
         } catch (Exception closeEx) {
         }
         this.players[index] = null;
         return false;
      }
   }

   /**
    * Stops, deallocates and closes each loaded player and empties its slot; the listener is
    * removed before close so this object is not notified by a closed player.
    */
   public final void releaseAll() {
      for (int index = 0; index < this.players.length; ++index) {
         this.stopPlayer(index);
         if (index >= 0 && index < this.players.length) {
            if (this.players[index] != null) {
               this.stopPlayer(index);
               this.players[index].deallocate();
               this.players[index].removePlayerListener(this);
               this.players[index].close();
               this.players[index] = null;
               System.gc();
            }
         }
      }

   }

   public final synchronized void play(int index) {
      System.out.println("调声音");
      this.lastIndex = index;
      if (this.enabled && index >= 0 && index < this.players.length) {
         if (this.players[index] == null) {
            return;
         }

         // Only one sound at a time: a request while another sound is marked playing is dropped,
         // not queued.
         if (this.playingIndex != -1) {
            return;
         }

         try {
            this.playingIndex = index;
            this.players[index].stop();
            this.players[index].prefetch();
            this.players[index].start();
         } catch (Throwable ex) {
            // Clears the mark on any failure so that later requests are not blocked.
            this.playingIndex = -1;
         }
      }

   }

   /**
    * Plays again the sound last asked for, as the delayed threads do after a hide or key -11.
    */
   public final void play() {
      this.play(this.lastIndex);
   }

   /**
    * Rewinds to the start, ignoring players that cannot seek, then stops; the playing mark is
    * cleared only if it belongs to this index.
    */
   private synchronized void stopPlayer(int index) {
      if (index >= 0 && index < this.players.length) {
         if (this.players[index] == null) {
            return;
         }

         try {
            try {
               this.players[index].setMediaTime(0L);
            } catch (Exception ex) {
            }

            this.players[index].stop();
         } catch (Throwable ex) {
         }

         if (index == this.playingIndex) {
            this.playingIndex = -1;
         }

      }
   }

   public final synchronized void stopAll() {
      for (int index = 0; index < this.players.length; ++index) {
         this.stopPlayer(index);
      }

      // Cleared again even when no stopped player held the mark.
      this.playingIndex = -1;
   }

   /**
    * False for an index out of range or a sound that is not loaded yet.
    */
   public final boolean isStarted(int index) {
      if (index >= 0 && index < this.players.length) {
         return this.players[index] == null ? false : this.players[index].getState() == Player.STARTED;
      } else {
         return false;
      }
   }

   /**
    * Disabling stops every sound at once; enabling starts nothing, later play calls do.
    */
   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if (!this.enabled) {
         this.stopAll();
      }

   }
}
