/*
 * Models a six-sided die that gets each new value either from a fixed sequence, reused from the
 * start when it runs out, or from random draws. In the random case it shows several changing faces
 * in turn, asking the GameView to repaint after each one. The spinning flag is true only while
 * roll runs, and getValue returns the last face.
 */
package com.evmevio.calasdoludo.model;

import com.evmevio.calasdoludo.common.Helper;
import com.evmevio.calasdoludo.view.GameView;

public class Dice {
	
	private static boolean TEST_DICE = false;
	private GameView gameView;
	private int value = 0;
	private int[] sequence;
	private int sequenceIndex = 0;
	private boolean spinning;
	
	public Dice(GameView gameView) {
		this(gameView, null);
	}

	public Dice(GameView gameView, int[] sequence) {
		super();
		this.gameView = gameView;
		this.sequence = sequence;
		double rnd = Math.random();
		// Maps a uniform draw in [0,1) to 1..6 by sixths: for example, 0.5 is not above 3/6 but is
		// above 2/6, so it gives 3.
		this.value  = rnd > 5 / 6.0 ? 6 : rnd > 4 / 6.0 ? 5 : rnd > 3 / 6.0 ? 4 : rnd > 2 / 6.0 ? 3 : rnd > 1 / 6.0 ? 2 : 1;
	}

	public void roll() {
		setSpinning(true);
		// Between 6 and 11 intermediate faces are shown before the final one.
		int maxNumber = (int)(Math.random() * 6) + 6;
		int i = 0;
		if( sequence != null && sequence.length > 0 ) {
			// With a sequence there is no delay and no intermediate repaint, and the value is
			// taken as given without a range check.
			value = sequence[sequenceIndex]; 
			sequenceIndex++;
			if( sequenceIndex >= sequence.length ) {
				sequenceIndex = 0;
			}
		} else {
			while (i++ < maxNumber) {
				Helper.sleep(100);
				int lastValue = value;
				// Draws again until the face differs from the previous one, so every repaint shows
				// a change; with TEST_DICE the only faces are 1, 2 and 6, and 6 has probability
				// 4/6.
				while(value == lastValue) {
					double rnd = Math.random();
					if(TEST_DICE) {
						value  = rnd > 2 / 6.0 ? 6 : rnd > 1 / 6.0 ? 2 : 1;
						continue;
					}
					value  = rnd > 5 / 6.0 ? 6 : rnd > 4 / 6.0 ? 5 : rnd > 3 / 6.0 ? 4 : rnd > 2 / 6.0 ? 3 : rnd > 1 / 6.0 ? 2 : 1;
				}
				gameView.repaint();
			}
		}
		setSpinning(false);
		gameView.repaint();
	}
	
	public int getValue() {
		return value;
	}

	public boolean isSpinning() {
		return spinning;
	}

	public void setSpinning(boolean spinning) {
		this.spinning = spinning;
	}
}
