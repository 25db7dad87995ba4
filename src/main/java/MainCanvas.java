/*
 * Drives the whole game on the canvas's own thread. At startup run loads resources, shows the
 * splash, an optional language list, paged instructions and a sound prompt. It then loops over the
 * main menu and dispatches practice events, help pages, credits and a tournament of up to eight
 * events. The screen field selects what paint draws; each blocking step sets screen and its
 * fields, calls refresh in a loop, then drops its images and text. Game screens run through
 * runScreen, which hands painting to activeScreen while screen is 4, and releaseScreen frees them
 * afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable whose run method is the game's main loop; it ends by destroying the MIDlet.
 */
public final class MainCanvas extends GameCanvasBase implements Runnable {
   private AbsoluteSummerSports midlet;
   /**
    * Paint mode: 4 game screen, 5 splash image, 10 final results, 11 scrolling text with runners,
    * 14 sound prompt, 15 paged text, 16 language list, 17 record notice.
    */
   private int screen;
   private Image backgroundImage;
   private Image menuImage;
   private Sprite[] items;
   private int[] offsets;
   /**
    * Start of the heading line within titleChars, drawn just above the scroll band.
    */
   private int textIndex;
   private char[] titleChars;
   private char[] label;
   /**
    * Page number in mode 15; pixels scrolled in mode 11, one per 70 ms.
    */
   private int scrollPos;
   private int drawX;
   private int drawY;
   private MessageBox textPainter;
   /**
    * Set when the tournament score met or beat the saved best for the level; mode 10 then draws an
    * extra heading.
    */
   private boolean newBest;
   /**
    * Top of the 80-pixel band used by mode 11; it is chosen so the band sits in the middle of the
    * screen.
    */
   private int listTop;
   private Graphics graphics;
   private GameScreenBase activeScreen;
   // Difficulty per level (row) by the number of events already played (column)
   private short[][] tables;

   /**
    * Shows the tournament results, with the score put in place of #1 in the text, for up to five
    * seconds or until a key is pressed, then frees its image and actor.
    */
   private void showIntro() {
      this.screen = 10;
      this.backgroundImage = GameUtils.resources.readImage(53);
      this.label = GameUtils.replaceFirst(GameUtils.pageText[4], "#1", new StringBuffer().append("").append(GameUtils.score).toString());
      this.textPainter = GameUtils.newActor();
      this.textPainter.setOffset(108, 54);
      this.textPainter.moveTo(GameUtils.halfWidth, GameUtils.halfHeight);
      this.textPainter.titleText = GameUtils.pageText[32];
      GameUtils.setInputMask(KEY_FIRE | KEY_UNPAUSE);
      GameUtils.startTimer();
      // Counter 2 makes paint draw only the right-hand corner prompt.
      GameUtils.counter = 2;

      while(GameUtils.elapsedMillis() < 5000) {
         this.refresh();
         if (GameUtils.isKeyJustPressed()) {
            break;
         }

         GameUtils.sleep(2L);
      }

      this.textPainter = null;
      this.backgroundImage = null;
   }

   /**
    * Scrolls a text page upward through an 80-pixel band while nine copies of the athlete sprite
    * run across it. A negative page shows the credits with the version filled in; page 0 and up
    * read text page 64 + page, so page 0 gives 64, the code of '@'.
    */
   private void runAnimation(int page) {
      this.screen = 11;
      char[] text;
      if (page < 0) {
         text = GameUtils.getWrappedPage(92);
      } else if (page == 0) {
         text = GameUtils.getWrappedPage('@');
      } else {
         text = GameUtils.getWrappedPage(page + 64);
      }

      this.label = text;
      if (page < 0) {
         try {
            char[] version;
            // Any failure here, such as a missing version property, leaves the x runs as they
            // were.
            if ((version = this.midlet.getAppProperty("MIDlet-Version").toCharArray()) != null) {
               // fill each run of 'x' placeholders with the MIDlet version
               for(int start = 0; start < this.label.length - 6; ++start) {
                  // Overwrites each run of three or more x characters with the version characters,
                  // padding with spaces past the version's end; e.g. a five-x run with a
                  // three-character version ends in two spaces.
                  if (this.label[start] == 'x' && this.label[start + 1] == 'x' && this.label[start + 2] == 'x') {
                     for(int offset = 0; offset < this.label.length && this.label[start + offset] == 'x'; ++offset) {
                        this.label[start + offset] = offset < version.length ? version[offset] : ' ';
                     }
                  }
               }
            }
         } catch (Throwable ignored) {
         }
      }

      this.titleChars = GameUtils.getWrappedPage(page < 0 ? 18 : 19);
      this.textIndex = GameUtils.findPageBreak(this.titleChars, 0, page < 0 ? 7 : page);
      // Eight pixels per line.
      int textHeight = GameUtils.countLines(this.label, 0) << 3;
      // Centres the band, e.g. a 208-pixel screen gives (208 - 80) / 2 = 64.
      this.listTop = GameUtils.screenHeight - 80 >> 1;
      this.backgroundImage = GameUtils.resources.readImage(53);
      Sprite overlaySprite = Sprite.load(82, 65 + GameUtils.randomInRange(0, 3, true), GameUtils.tableB[6]);
      Sprite bodySprite = Sprite.load(80, 81, GameUtils.tableA[6]);
      this.items = new Sprite[9];
      this.offsets = new int[9];

      for(int i = 0; i < 9; ++i) {
         this.items[i] = new Sprite();
         this.items[i].copyFrom(bodySprite);
         this.items[i].setState(0);
         this.offsets[i] = GameUtils.randomInRange(3000, 3000, true);
         // Each copy starts far off screen, so on the first frame the wrap test below moves it to
         // a random starting point.
         this.items[i].moveTo(10000, 10000);
         this.items[i].children[0] = overlaySprite;
         this.items[i].setSpeed(this.offsets[i]);
      }

      this.scrollPos = 0;
      GameUtils.startTimer();
      GameUtils.setInputMask(KEY_FIRE | KEY_ENTER);

      // Scrolls until the last line has left the band, that is the text height plus the 80-pixel
      // band, or until a key is pressed.
      for(GameUtils.counter = 2; this.scrollPos < textHeight + 80; GameUtils.sleep(2L)) {
         int delta = GameUtils.frameDelta();
         this.scrollPos = GameUtils.elapsedMillis() / 70;
         this.refresh();
         if (GameUtils.isKeyJustPressed()) {
            break;
         }

         for(int i = 0; i < 9; ++i) {
            this.items[i].advance(delta);
            this.items[i].moveBy(delta * this.offsets[i], 0);
            // A runner past the right edge restarts at a random x left of the screen and a random
            // height at least 40 pixels from the top and bottom.
            if (this.items[i].x > GameUtils.screenWidth + 20) {
               this.items[i]
                  .moveTo(
                     -GameUtils.randomInRange(50, GameUtils.screenWidth << 1, true), GameUtils.randomInRange(40, GameUtils.screenHeight - 40, true)
                  );
            }
         }
      }

      this.backgroundImage = null;
      this.items = null;
      this.offsets = null;
      this.label = null;
   }

   /**
    * Runs a GameScreen in the given mode with the current splash and menu images; run uses it for
    * modes 2 and 3.
    */
   private void runScene(int mode) {
      GameScreen scene;
      (scene = new GameScreen(mode)).background = this.backgroundImage;
      scene.littleDude = this.menuImage;
      this.runScreen(scene);
   }

   /**
    * Draws the pause message when paused; otherwise draws by screen mode, then the corner key
    * prompts chosen by GameUtils.counter.
    */
   public final void paint(Graphics g) {
      this.graphics = g;
      if (isPause) {
         GameUtils.clipToScreen(this.graphics);
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
         GameUtils.drawFontText(
            0,
            this.graphics,
            GameUtils.pageText[83],
            0,
            0,
            100,
            GameUtils.halfWidth,
            GameUtils.halfHeight,
            3,
            0,
            0
         );
      } else {
         if (this.screen == 4) {
            this.activeScreen.paint(this.graphics);
         } else {
            // Record notice: the built label centred in a panel.
            if (this.screen == 17) {
               GameUtils.drawScrollingBar(this.graphics, this.backgroundImage, 80, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
               this.textPainter.setAnchor(3);
               this.textPainter.titleText = this.label;
               this.textPainter.setOffset(GameUtils.screenWidth + 10, GameUtils.multiplyFixed(GameUtils.screenHeight, 400));
               this.textPainter.moveTo(GameUtils.halfWidth, GameUtils.halfHeight);
               this.textPainter.draw(this.graphics);
            }

            // Sound prompt: a question panel, then a bottom bar with one answer label at the left
            // and one at the right.
            if (this.screen == 14) {
               GameUtils.drawScrollingBar(this.graphics, this.backgroundImage, 80, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
               this.textPainter.setAnchor(3);
               this.textPainter.setOffset(GameUtils.screenWidth + 10, GameUtils.multiplyFixed(GameUtils.screenHeight, 400));
               int panelY = GameUtils.multiplyFixed(GameUtils.screenHeight, 450);
               this.textPainter.moveTo(GameUtils.halfWidth, panelY);
               this.textPainter.titleText = this.label;
               this.textPainter.draw(this.graphics);
               this.textPainter.setAnchor(33);
               this.textPainter.setOffset(GameUtils.screenWidth + 14, 24);
               this.textPainter.moveTo(GameUtils.halfWidth, GameUtils.screenHeight + 4);
               this.textPainter.titleText = null;
               this.textPainter.draw(this.graphics);
               // The two answer labels start at the positions findPageBreak returns for indices 0
               // and 1 of label.
               int start = GameUtils.findPageBreak(this.label, 1, 0);
               int bottomY = GameUtils.screenHeight - 9;
               GameUtils.drawFontText(
                  0, this.graphics, this.label, start, start, 100, 3, bottomY, 6, 0, 0
               );
               start = GameUtils.findPageBreak(this.label, 1, 1);
               GameUtils.drawFontText(
                  0, this.graphics, this.label, start, start, 100, GameUtils.screenWidth - 3, bottomY, 10, 0, 0
               );
            }

            if (this.screen == 16) {
               GameUtils.drawScrollingBar(this.graphics, this.backgroundImage, 80, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
               this.textPainter.setAnchor(3);
               this.textPainter.setOffset(108, 64);
               this.textPainter.moveTo(GameUtils.halfWidth, GameUtils.halfHeight);
               this.textPainter.titleText = null;
               this.textPainter.draw(this.graphics);

               // Lists all six languages, each in its own page text, 8 pixels apart from
               // halfHeight - 20 to halfHeight + 20, and brackets the current pageIndex 8 pixels
               // beyond each side of its text.
               for(int language = 0; language < 6; ++language) {
                  this.label = GameUtils.pageTexts[language][18];
                  int start = GameUtils.findPageBreak(GameUtils.pageTexts[language][18], 0, 6);
                  int rowY = GameUtils.halfHeight + (language << 3) - 24 + 4;
                  int end = GameUtils.drawFontText(0, this.graphics, this.label, start, start, 100, GameUtils.halfWidth, rowY, 3, 0, 0);
                  int halfTextWidth = GameUtils.measureText(this.label, 0, start, end - start, 0, 0) >> 1;
                  if (language == GameUtils.pageIndex) {
                     GameUtils.drawFontText(0, this.graphics, GameUtils.openBrace, 0, 0, 100, GameUtils.halfWidth - halfTextWidth - 8, rowY, 6, 0, 0);
                     GameUtils.drawFontText(0, this.graphics, GameUtils.closeBrace, 0, 0, 100, GameUtils.halfWidth + halfTextWidth + 8, rowY, 10, 0, 0);
                  }
               }
            }

            if (this.screen == 10) {
               GameUtils.drawScrollingBar(this.graphics, this.backgroundImage, 80, 0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
               this.textPainter.draw(this.graphics);
               GameUtils.drawWrappedPage(
                  this.graphics,
                  this.label,
                  0,
                  0,
                  GameUtils.screenHeight,
                  GameUtils.halfWidth,
                  GameUtils.screenHeight - 10,
                  33,
                  0,
                  8,
                  0
               );
               if (this.newBest) {
                  GameUtils.drawTextRange(0, this.graphics, GameUtils.pageText[3], GameUtils.halfWidth, 10, 17, 0, 0);
               }
            }

            if (this.screen == 15) {
               GameUtils.clipToScreen(this.graphics);
               this.graphics.setColor(0);
               this.graphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
               // Shows page scrollPos of the text, centred on black.
               int start = GameUtils.findPageBreak(this.label, this.scrollPos, 0);
               GameUtils.drawWrappedPage(
                  this.graphics, this.label, start, 0, GameUtils.screenHeight, GameUtils.halfWidth, GameUtils.halfHeight, 3, 0, 8, 0
               );
            }

            if (this.screen == 11) {
               Graphics target = this.graphics;
               // Skips lines that have scrolled above the band; the text starts at the band's
               // bottom and rises by scrollPos, e.g. scrollPos 100 skips 2 lines and puts the
               // first drawn line at listTop - 4.
               int firstLine = Math.max((this.scrollPos - 80) / 8, 0);
               int bottom;
               int top = (bottom = this.listTop + 80) - this.scrollPos;
               int pos = GameUtils.findPageBreak(this.label, 0, firstLine);
               GameUtils.drawScrollingBar(target, this.backgroundImage, 80, 0, this.listTop, GameUtils.screenWidth, 80);

               for(int i = 0; i < 9; ++i) {
                  this.items[i].paintSelf(target, 0, this.listTop, GameUtils.screenWidth, 80, 0, 0, false);
               }

               int lineY = top + (firstLine << 3);

               // Draws one line per call, each 8 pixels lower, using the position after the one
               // drawFontText returns as the next line's start; it stops at the band's bottom or
               // at the end of the text.
               for(; pos >= 0 && pos < this.label.length; ++pos) {
                  pos = GameUtils.drawFontText(0, target, this.label, pos, 0, 100, GameUtils.halfWidth, lineY, 17, 0, -1);
                  lineY += 8;
                  if (lineY >= bottom) {
                     break;
                  }
               }

               // Hides text outside the band by filling the strips above and below it in the
               // current colour, then draws the heading just above the band.
               GameUtils.clipToScreen(target);
               target.fillRect(0, 0, GameUtils.screenWidth, this.listTop);
               target.fillRect(0, bottom, GameUtils.screenWidth, this.listTop);
               GameUtils.drawFontText(0, target, this.titleChars, this.textIndex, 0, 100, GameUtils.halfWidth, this.listTop - 1, 33, 0, -1);
            }

            if (this.screen == 5) {
               GameUtils.clipToScreen(this.graphics);
               this.graphics.setColor(0);
               this.graphics.fillRect(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
               // Centres the splash image on black; anchor 20 is Graphics.TOP | Graphics.LEFT.
               this.drawX = GameUtils.halfWidth - this.backgroundImage.getWidth() / 2;
               this.drawY = GameUtils.halfHeight - this.backgroundImage.getHeight() / 2;
               this.graphics.drawImage(this.backgroundImage, this.drawX, this.drawY, 20);
            }
         }

         // Bit 2 of counter picks the right-hand brace, otherwise the left angle is drawn; 4 or
         // more also adds an angle at the right, e.g. 5 draws both angles and 2 only the brace.
         if (GameUtils.counter > 0) {
            if ((GameUtils.counter & 2) == 0) {
               GameUtils.drawTextRange(0, this.graphics, GameUtils.closeAngle, 2, GameUtils.screenHeight - 2, 36, 0, 0);
            } else {
               GameUtils.drawTextRange(0, this.graphics, GameUtils.closeBrace, GameUtils.screenWidth - 10, GameUtils.screenHeight - 2, 36, 0, 0);
            }

            if (GameUtils.counter >= 4) {
               GameUtils.drawTextRange(0, this.graphics, GameUtils.closeAngle, GameUtils.screenWidth - 2, GameUtils.screenHeight - 2, 40, 0, 0);
            }
         }
      }
   }

   /**
    * Runs a screen to completion on this thread with this canvas as its key source, returning its
    * run result, or -1 if it threw an Exception.
    */
   private int runScreen(GameScreenBase gameScreen) {
      int result = -1;
      this.activeScreen = gameScreen;
      gameScreen.keyReader = this;
      this.screen = 4;

      try {
         result = gameScreen.run();
      } catch (Exception ignored) {
      }

      return result;
   }

   /**
    * Drops the finished screen so gcAndSleep can reclaim it.
    */
   private void releaseScreen() {
      this.activeScreen = null;
      GameUtils.gcAndSleep();
   }

   /**
    * Maps a menu event index 0..7 to its game screen; events 0 and 4 both use RaceScene with a
    * different flag, and any other index gives null.
    */
   private static GameScreenBase createScreen(int event) {
      if (event == 0) {
         return new RaceScene(false);
      } else if (event == 1) {
         return new DivingScene();
      } else if (event == 2) {
         return new ClayShootingScene();
      } else if (event == 3) {
         return new DuelScreen();
      } else if (event == 4) {
         return new RaceScene(true);
      } else if (event == 5) {
         return new LongJumpScene();
      } else if (event == 6) {
         return new ShotPutScene();
      } else {
         return event == 7 ? new ArcheryScene() : null;
      }
   }

   /**
    * Runs startup, then the menu loop; any Exception or Error ends the loop, and the MIDlet is
    * destroyed in every case.
    */
   public final void run() {
      int returnToMenu = 0;
      boolean resume = false;
      int resumeChoice = 0;

      try {
         this.applyFullScreen(true);
         GameUtils.initialize(this);
         // The startup archive supplies the splash, fonts, music and texts; it is released before
         // the main archive is opened.
         GameUtils.resources.open("bbfijo", 63354);
         this.backgroundImage = GameUtils.resources.readImage(0);
         this.screen = 5;
         this.refresh();
         GameUtils.startTimer();
         this.menuImage = GameUtils.resources.readImage(1);
         GameUtils.loadSinTable(GameUtils.resources);
         GameUtils.initFonts(7);
         GameUtils.loadFont(3, 0);
         GameUtils.loadFont(7, 2);
         GameUtils.loadFont(11, 3);
         GameUtils.loadFont(15, 4);
         GameUtils.loadFont(19, 5);
         GameUtils.soundPlayer.loadMidi(GameUtils.resources.readBytes(23), 0, 0);
         GameUtils.loadResources();
         GameUtils.loadRecord();
         // pageIndex -1 means no language is set yet, so the language list is shown.
         boolean chooseLanguage = GameUtils.pageIndex == -1;
         GameUtils.selectPage(GameUtils.pageIndex);
         GameUtils.resources.release();
         GameUtils.resources.open("bb", 68314);
         // Pads the splash to at least two seconds after startTimer, and the intro scene to three.
         GameUtils.sleep(2000L - GameUtils.elapsedMillis());
         this.runScene(2);
         GameUtils.sleep(3000L - GameUtils.elapsedMillis());
         this.backgroundImage = null;
         this.menuImage = null;
         if (chooseLanguage) {
            this.screen = 16;
            GameUtils.counter = 0;
            this.backgroundImage = GameUtils.resources.readImage(53);
            this.textPainter = GameUtils.newActor();
            this.setKeyStates(KEY_UK | KEY_DK | KEY_FIRE | KEY_UNPAUSE | KEY_ENTER);
            int keys = 0;

            // Up and down step through the six languages and wrap around, e.g. up from 0 goes to
            // 5; fire, unpause or enter confirms the choice.
            for(GameUtils.pageIndex = 0; (keys & (KEY_FIRE | KEY_UNPAUSE | KEY_ENTER)) == 0; GameUtils.sleep(10L)) {
               this.refresh();
               keys = this.checkKeyState();
               if ((keys & KEY_UK) != 0) {
                  GameUtils.clearKeys();
                  if (--GameUtils.pageIndex < 0) {
                     GameUtils.pageIndex = 5;
                  }
               }

               if ((keys & KEY_DK) != 0) {
                  GameUtils.clearKeys();
                  if (++GameUtils.pageIndex >= 6) {
                     GameUtils.pageIndex = 0;
                  }
               }
            }

            GameUtils.clearKeys();
            GameUtils.selectPage(GameUtils.pageIndex);
            this.label = null;
            this.backgroundImage = null;
            this.textPainter = null;
         }

         this.screen = 15;
         this.label = GameUtils.pageText[5];
         this.scrollPos = 0;
         GameUtils.counter = 5;

         // Shows each instruction page until findPageBreak returns -1, waiting up to five seconds
         // or for a key on each page.
         while(GameUtils.findPageBreak(this.label, this.scrollPos, 0) != -1) {
            this.refresh();
            this.waitForKey(5000, 65535);
            ++this.scrollPos;
         }

         this.label = null;
         this.screen = 14;
         GameUtils.counter = 0;
         this.label = GameUtils.pageText[33];
         this.backgroundImage = GameUtils.resources.readImage(53);
         this.textPainter = GameUtils.newActor();
         this.setKeyStates(32504);
         int pressed = 0;

         // Waits until a key enabled by setKeyStates answers the sound prompt.
         while(pressed == 0) {
            this.refresh();
            pressed = this.checkKeyState();
            GameUtils.sleep(5L);
         }

         this.label = null;
         this.backgroundImage = null;
         this.textPainter = null;
         // the key that answered the prompt decides whether sound is enabled
         GameUtils.soundEnabled = (pressed & 10856) != 0;
         boolean quit = false;

         while(true) {
            // Mode 4 is used only after help, credits or the option 4 screen; mode 0 is used
            // otherwise.
            GameScreen menu = new GameScreen(returnToMenu != 0 ? 4 : 0);
            returnToMenu = 0;
            // After a help page the menu reopens on that page.
            if (resume) {
               menu.helpPage = resumeChoice;
               menu.fullWindowMode = true;
               resumeChoice = 0;
               resume = false;
            }

            this.runScreen(menu);
            int difficulty = menu.difficulty;
            int event = menu.event;
            int option = menu.option;
            this.releaseScreen();
            // Option 4 runs GameScreen mode 1 with font slot 6 loaded just for it.
            if (option == 4) {
               GameUtils.isSoundPlaying();
               GameUtils.loadFont(48, 6);
               this.runScreen(new GameScreen(1));
               this.releaseScreen();
               GameUtils.loadFont(-1, 6);
               returnToMenu = 1;
            }

            if (option == 5) {
               GameUtils.isSoundPlaying();
               this.runAnimation(menu.helpPage);
               resumeChoice = menu.helpPage;
               resume = true;
               returnToMenu = 1;
            }

            if (option == 7) {
               GameUtils.isSoundPlaying();
               this.runAnimation(-1);
               returnToMenu = 1;
               resume = false;
            }

            if (option != 8) {
               // Practice: the last character of the event name becomes the difficulty digit, e.g.
               // difficulty 2 gives '3' since 49 is '1'; a practice result of 4 quits the game.
               if (option == 3) {
                  char[] eventName;
                  (eventName = GameUtils.pageText[event + 54])[eventName.length - 1] = (char)(difficulty + 49);
                  GameScreenBase practice;
                  (practice = createScreen(event)).selected = difficulty;
                  GameUtils.score = 0;
                  GameUtils.isSoundPlaying();
                  quit = this.runScreen(practice) == 4;
                  this.releaseScreen();
               }

               LevelGridScreen grid = null;
               int result = 0;
               // A new tournament, from option 0 or from option 1 with no saved state, resets the
               // slots and lets the player pick an athlete, whose index loadAssets uses for the
               // skin; it then continues as option 1.
               if (option == 0 || option == 1 && !GameUtils.hasState) {
                  GameUtils.resetSlots(difficulty);
                  grid = new LevelGridScreen();
                  grid.setTileLayer(60, 2, 6);
                  grid.position(12, 0, GameUtils.halfWidth, GameUtils.halfHeight, 4);
                  grid.setTitle(40, 41);
                  this.runScreen(grid);
                  result = grid.result;
                  GameUtils.athlete = grid.selectedItem();
                  option = 1;
               }

               tournament:
               {
                  if (option == 1) {
                     int played = 0;

                     // Slots with an id of 0 or more are events already played.
                     for(int slot = 0; slot < GameUtils.slotIds.length; ++slot) {
                        if (GameUtils.slotIds[slot] >= 0) {
                           ++played;
                        }
                     }

                     do {
                        int chosenEvent = 0;
                        // Result 0 or 5 shows the event grid; an event that threw also sets 5, so
                        // the grid comes back.
                        if (result == 0 || result == 5) {
                           if (grid == null) {
                              grid = new LevelGridScreen();
                           }

                           grid.useEffort = true;
                           grid.markTileframes = GameUtils.slotValues;
                           grid.otherAnims = GameUtils.slotIds;
                           grid.setTileLayer(61, 2, 5);
                           grid.position(4, 0, GameUtils.halfWidth, GameUtils.halfHeight, 2);
                           grid.setTitle(53, 54);
                           // Difficulty comes from tables by level and events played, e.g. level 1
                           // after 6 events gives 2.
                           difficulty = this.tables[GameUtils.level][played];
                           grid.selected = difficulty;
                           int frameOffset = 4;

                           // Frame offset 4 is used only when all of the first four mapped slots
                           // have been played.
                           for(int slot = 0; slot < 4; ++slot) {
                              if (GameUtils.slotIds[grid.mapTile(slot)] < 0) {
                                 frameOffset = 0;
                                 break;
                              }
                           }

                           grid.tileOffset = frameOffset;
                           this.runScreen(grid);
                           result = grid.result;
                           chosenEvent = grid.selectedItem();
                        }

                        grid = null;
                        this.releaseScreen();
                        GameUtils.isSoundPlaying();
                        boolean won = false;
                        int bestValue = 0;
                        int points = 0;
                        if (result == 0) {
                           GameScreenBase game;
                           (game = createScreen(chosenEvent)).selected = difficulty;

                           try {
                              this.runScreen(game);
                              won = game.playerWon;
                              bestValue = game.menuX;
                              // Points are three times the best result, plus 1000 for a win and
                              // 250 per difficulty step, e.g. a long-jump best of 500 won at
                              // difficulty 2 gives 1500 + 1000 + 500 = 3000.
                              points = game.getMenuX() + (won ? 1000 : 0) + difficulty * 250;
                              result = game.result;
                           } catch (Exception e) {
                              result = 5;
                           } catch (Error e) {
                              result = 5;
                           }
                        }

                        GameUtils.loadFont(0, 1);
                        this.releaseScreen();
                        boolean finished = false;
                        // A completed event marks its slot 0 for a win or 1 for a loss, and a loss
                        // costs a life; hasState keeps the tournament open while lives stay at 0
                        // or more and fewer than eight events are played.
                        if (result == 0) {
                           GameUtils.slotIds[chosenEvent] = (short)(won ? 0 : 1);
                           GameUtils.hasState = false;
                           finished = true;
                           ++played;
                           if (!won) {
                              --GameUtils.lives;
                           }

                           GameUtils.score += points;
                           if (GameUtils.lives >= 0 && played < 8) {
                              GameUtils.hasState = true;
                              finished = false;
                           }

                           boolean record;
                           // A new table record raises progress and shows a notice for up to 30
                           // seconds or until fire is pressed.
                           if (record = GameUtils.setTableValue(chosenEvent, difficulty, bestValue)) {
                              ++GameUtils.progress;
                           }

                           GameUtils.saveRecord();
                           if (record) {
                              this.screen = 17;
                              this.label = new char[50];
                              GameUtils.appendChars(this.label, GameUtils.pageText[7]);
                              GameUtils.appendChars(this.label, "N".toCharArray());
                              GameUtils.appendChars(this.label, GameUtils.scratchBuffer);
                              GameUtils.appendChars(this.label, " ".toCharArray());
                              GameUtils.appendChars(this.label, GameUtils.pageText[chosenEvent + 54]);
                              this.textPainter = GameUtils.newActor();
                              this.backgroundImage = GameUtils.resources.readImage(53);
                              GameUtils.setInputMask(KEY_FIRE);
                              GameUtils.startTimer();

                              while(GameUtils.elapsedMillis() < 30000) {
                                 GameUtils.frameDelta();
                                 this.refresh();
                                 if (GameUtils.isKeyJustPressed()) {
                                    break;
                                 }

                                 GameUtils.sleep(2L);
                              }
                           }
                        }

                        // When the tournament ends with lives left, meaning all eight events were
                        // played, the ending scene and credits run; then the level's best score is
                        // saved if met or beaten, and the results screen is shown.
                        if (finished) {
                           if (GameUtils.lives >= 0) {
                              this.runScene(3);
                              this.runAnimation(-1);
                           }

                           this.newBest = false;
                           int level = GameUtils.level;
                           if (GameUtils.savedInts[level] <= GameUtils.score) {
                              GameUtils.savedInts[level] = GameUtils.score;
                              GameUtils.savedShorts[level] = (short)GameUtils.progress;
                              this.newBest = true;
                           }

                           this.showIntro();
                           GameUtils.saveRecord();
                           break tournament;
                        }

                        // Result 3 returns to the menu; result 4 leaves the loop and quits.
                        if (result == 3) {
                           break tournament;
                        }
                     } while(result != 4);

                     quit = true;
                  }
               }

               // Unless quitting, go back to the menu.
               if (!quit) {
                  continue;
               }
            }

            GameUtils.resources.release();
            break;
         }
      } catch (Exception ignored) {
      } catch (Error ignored) {
      }

      GameUtils.isSoundPlaying();
      this.midlet.destroyApp(true);
   }

   MainCanvas(AbsoluteSummerSports midlet) {
      this.screen = 0;
      this.tables = new short[][]{{0, 0, 0, 0, 0, 1, 1, 1, 1, 1}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 3}, {2, 2, 2, 2, 2, 2, 2, 3, 3, 3}};

      try {
         String lang;
         // A missing property leaves pageIndex unchanged; any failure, such as text that does not
         // parse, sets -1 so run shows the language list.
         if ((lang = (this.midlet = midlet).getAppProperty("default-lang")) != null) {
            GameUtils.pageIndex = Integer.parseInt(lang);
         }

      } catch (Throwable ignored) {
         GameUtils.pageIndex = -1;
      }
   }
}
