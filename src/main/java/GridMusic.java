/*
 * A Processing sketch that turns a 60 by 60 grid of clickable blocks into music with jMusic. Each
 * screen row becomes one phrase with a fixed pitch, and each column is a quarter-beat step that is
 * either a note or a rest. Clicks in the top 600 pixels toggle blocks, and clicks below hit the
 * Play, Stop, Refresh and Save buttons. Play and Save both turn the grid into parts on the shared
 * Muse score and then empty it, so each press starts from a fresh score. The timer, set from the
 * grid's longest row, blocks repeat Play presses until draw() counts it down.
 */
import jm.JMC;
import jm.music.data.Note;
import jm.music.data.Part;
import jm.music.data.Phrase;
import jm.music.data.Rest;
import jm.music.data.Score;
import jm.util.Play;
import jm.util.Write;

import processing.core.PApplet;
import processing.core.PFont;

public class GridMusic extends PApplet {
    
    int blockW;
    int blockH;
    /**
     * Used for both rows and columns, so on the 600-pixel-square grid area each block is 600/60 =
     * 10 pixels wide and high.
     */
    int numRows = 60;
    /**
     * Frames left before Play is accepted again; draw() lowers it by one each frame.
     */
    int timer = 0;
    
    PFont font;
    Grid grid;
    Muse m;
    Button play;
    Button stop;
    Button refresh;
    Button sav;
    
    public void setup() {
        size(600, 700, P2D);
        background(10, 20, 40);
        m = new Muse();
        
        font = loadFont("BookmanOldStyle-Bold-20.vlw");
        
        // The buttons sit at y 620, inside the 100-pixel strip below the grid.
        play = new Button("Play", 10, 620, 55, 30, font);
        stop = new Button("Stop", 75, 620, 55, 30, font);
        refresh = new Button("Refresh", 140, 620, 90, 30, font);
        sav = new Button("Save", 240, 620, 55, 30, font);
        
        
        // The grid constructor draws its blocks at once, and setupGUI() then draws the buttons
        // over the bottom strip.
        grid = new Grid(width, height-100, numRows);
        
        setupGUI();
    }
    
    public void draw() {
        if (timer > 0) timer--;
        // Redraws all four buttons every frame, highlighting any button under the mouse.
        checkRollover(mouseX, mouseY);
    }
    
    public void setupGUI() {
        play.show();
        stop.show();
        refresh.show();
        sav.show();
    }
    
    public void keyPressed() {
        if (key == 'r') {
            rand(0.01f);
        }
    }
        
    public void mousePressed() {
        // Clicks at y 0 to 599 go to the grid. This range matches the grid height of
        // height-100 = 600 pixels.
        if (mouseY < grid.h)
            grid.update(mouseX, mouseY);
        else {
            // Play is ignored while timer is positive; draw() counts it down once a frame.
            if (play.contains(mouseX, mouseY) && timer <= 0)
                plaY();
            if (stop.contains(mouseX, mouseY))
                stoP();
            if (refresh.contains(mouseX, mouseY))
                refresH();          
            if (sav.contains(mouseX, mouseY))
                savE();
        }
        // Set on every press; because the timer counts frames, how long Play stays locked depends
        // on this rate.
        frameRate(12f);
    }
    
    public void checkRollover(int x, int y) {
        play.live(play.contains(x,y));
        stop.live(stop.contains(x,y));
        refresh.live(refresh.contains(x,y));
        sav.live(sav.contains(x,y));
    }
    
    public void plaY() {
        // The same instrument number is given to every part, so all rows sound with one
        // instrument.
        int instrument = 41;
        
        Phrase[] phrase = grid.parseGrid();
        Part part;
        println("--Retrieved Score Information--");
        
        for(int i = 0; i < phrase.length; i++) {
            println("--Added Part--");
            part = new Part(instrument);
            
            part.addPhrase(phrase[i]); 
            println("--Added phrase--");
            println(phrase[i]);
            
            // Parts pile up on m.score until m.play() empties it after playback starts.
            m.score.addPart(part);
        }
        instrument++;
        
        println("--Set Score--");
        m.setScore();
        println("PlaY");
        // Example: if the rightmost lit block in any row is in column 15, this is 16, so Play
        // stays locked for 16 frames.
        timer = grid.getLongestRow();
        m.play();
    }
    
    public void stoP() {
        m.stop();
        println("StoP");
    }
    
    public void refresH() {
        grid.clear();
        println("RefReSH");
    }
    
    public void savE() {
        int instrument = 41;
        Phrase[] phrase = grid.parseGrid();
        Part part;
        
        println("--Retrieved Score Information--");
        
        // For every row in the phrase, set a part and add the row.
        for(int i = 0; i < phrase.length; i++) {
            println("--Added Part--");
            part = new Part(instrument);
            
            part.addPhrase(phrase[i]); 
            println("--Added phrase--");
            println(phrase[i]);
            
            m.score.addPart(part);
        }
        instrument++;
        
        println("--Set Score--");
        m.setScore();
        println("PlaY");
        // Write data to a file
        Write.midi(m.score, sketchPath("test.mid"));
	
        m.score.empty();
    }
    
    
    public void rand(double threshold) {
        // With the 3600-block grid and a threshold of 0.01, this toggles 36 random blocks.
        // Toggling can turn a lit block off again.
        for(int i = 0; i < (grid.getGrid().length*threshold); i++)
            grid.getGrid()[(int)random(0, grid.getGrid().length)].live();
        grid.showBlocks();
    }

	public class Muse implements JMC {
		Score score;
		
		public Muse() {
			score = new Score(); // Create a new Score
			
			score.setTempo(120.0); // Set the tempo
			
			// Plays a single one-beat note of pitch 60 when the Muse is built.
			Play.midi(new Note(60, 1.0), false);
		}
		
		public void play() {
			Play.midi(score, false, false, 1, 0);
			// Emptying right after starting playback means the next plaY() rebuilds the score from
			// the grid.
			score.empty();

			println("--Emptying score--");
		}
		
		public void setScore() {
			score.clean();
		}
		
		public void stop() {
			Play.stopMidi();
		}
	}
	
    public class Button {
        boolean mouseOver = false;
        String name;
        int x;
        int y;
        int w;
        int h;
        int dead;
        int alive;
        
        PFont font;
        
        public Button(String name, int x, int y, int w, int h, PFont font) {
            dead = color(0);
            alive = color(150);
            this.name = name;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.font = font;
        }
        
        public void show() {
            if(mouseOver) {
                fill(alive);
                stroke(dead);
            }
            else {
                fill(dead);
                stroke(alive);
            }
            
            rect(x, y, w, h);
            
            if(mouseOver) fill(dead);
            else fill(alive);
            
            textFont(font);
            text(name, x+5, y+20);
        }
        
        public void live(boolean mouseOver) {
            this.mouseOver = mouseOver;
            show();
        }
        
        public boolean contains(int px, int py) {
            // The ranges are half-open, so a button 55 wide at x 10 covers x 10 to 64.
            if((x <= px && px < x+w) && (y <= py && py < y+h))
                return true;
            else return false;
        }
    }
	
	/**
	 **	Block
	 **		Struct for a single block of the grid.
	 */
	public class Block {
		int bX;
		int bY;
		int bW;
		int bH;
		boolean lit = false;
		
        int dead;
        int alive;

		public Block(int bX, int bY, int bW, int bH) {
            dead = color(0);
            alive = color(150);
            
			this.bX = bX;
			this.bY = bY;
			this.bW = bW;
			this.bH = bH;
		}
		
		public void live() {
			// Toggles rather than sets, so a second click on the same block turns it off again.
			lit = !lit;
		}
		
		public boolean isLit() {
			return lit;
		}
		
		public void show() {
			if (lit) {
				fill(alive);
				stroke(dead);
			}
			else {
				fill(dead);
				stroke(alive);
			}
			rect(bX, bY, bW, bH);
		}
		
		public boolean contains(int x, int y) {
			if((bX <= x && x < bX + bW) && (bY <= y && y < bY + bH))
				return true;
			else
				return false;
		}
		
		public void clear() {
			lit = false;
		}
		
		public String toString() {
			return "--" + "x: " + bX + " y: " + bY + " lit--"; 			
		}
	}
	
	/**
	 **	Grid
	 **		Struct to hold blocks, and do most of the programming for the application
	 */
	public class Grid {
		Block[] grid;
		int w;
		int h;
		int numR;
		int spaceX;
		int spaceY;
		
		public Grid(int w, int h, int numR) {
			this.w = w;
			this.h = h;
			this.numR = numR;
			
			// Integer division: 600/60 gives 10; any remainder would leave a strip of pixels with
			// no block.
			spaceX = this.w / this.numR;
			spaceY = this.h / this.numR;
			
			grid = new Block[this.numR*this.numR];
			
			// x and y are determined by the value of spaceX and spaceY.
			// This makes the positioning independent of the number of rows/columns.
			for(int i = 0, x = 0; x < this.w; x+=spaceX) {
				for(int y = 0; y < this.h; y+=spaceY) {
					grid[i++] = new Block(y, x, spaceX, spaceY);
				}
			}
			
			for(int i = 0; i < grid.length; i++) {
				grid[i].show();
			}
		}
		
		public void showBlocks() {
			for(int i = 0; i < grid.length; i++)
				grid[i].show();
		}
		
		public void update(int x, int y) {
			int i = 0;
			while(!grid[i++].contains(x, y) && i < grid.length);
			i--;
			grid[i].live();
			grid[i].show();
            println(grid[i]);
		}
		
		public Block[] getGrid() {
			return grid;
		}
		
		public void clear() {
			for(int i = 0; i < grid.length; i++) grid[i].clear();
			showBlocks();
		}
		
		public int getLongestRow() {
			// For each row, rowLength is the rightmost lit column plus one. Because y only rises,
			// y > longestRow holds whenever a row beats noteCount, so the result is the maximum
			// over all rows. Example: row 5 lit at column 15 and row 9 lit at column 3 gives 16;
			// an empty grid gives 0.
			int longestRow = -1;
			int rowLength = 0;
			int noteCount = 0;
			
			for(int y = 0; y < numR; y++) {
				rowLength = 0;
				for(int x = 0; x < numR; x++) {
					if(grid[y*numR+x].isLit()) {
						rowLength = x + 1;
					}
				}
				
				if(rowLength > noteCount && y > longestRow) {
					longestRow = y;
					noteCount = rowLength;
				}
					
			}
			return noteCount;
		}
		
		// Turns each row into a phrase: lit blocks become notes, the rest become rests.
		public Phrase[] parseGrid() {
            Phrase[] phrase = new Phrase[numR];
			
            for(int y = 0; y < numR; y++) {
                phrase[y] = new Phrase();
                for(int x = 0; x < numR; x++) {

                    // Pitch is row plus 30, so the top row plays 30 and the bottom row 89. Every
                    // phrase gets exactly numR quarter-beat events, so all parts run the same
                    // length, with rests filling the gaps.
                    if(grid[y*numR+x].isLit()) phrase[y].addNote(new Note(y+30, 0.25, 100));
                    else phrase[y].addRest(new Rest(0.25));
                }
            }
            
            return phrase;
		}
	}
	
  static public void main(String args[]) {
    // Starts the sketch through Processing's launcher, naming this class.
    PApplet.main(new String[] { "--bgcolor=#ECE9D8", "GridMusic" });
  }
}
