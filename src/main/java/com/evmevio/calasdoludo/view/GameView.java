/*
 * Renders a board game onto a SurfaceView and turns taps into engine calls. setEngine and init
 * must run first: init loads the drawables, registers the surface callback and installs the touch
 * listener. repaint locks the surface canvas and reaches drawBoard through doDraw. drawBoard
 * throttles to the target frame rate, builds and caches the static board bitmap, then draws pieces
 * and the dice every frame. The cell size and dice rectangle computed while drawing are shared
 * with the touch listener, so hit tests only work once a frame has been drawn.
 */
package com.evmevio.calasdoludo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evmevio.calasdoludo.Main;
import com.evmevio.calasdoludo.R;
import com.evmevio.calasdoludo.engine.GameEngine;
import com.evmevio.calasdoludo.model.Feature;
import com.evmevio.calasdoludo.model.Field;
import com.evmevio.calasdoludo.model.Physics;
import com.evmevio.calasdoludo.model.Piece;
import com.evmevio.calasdoludo.model.Player;

import java.util.Hashtable;
import java.util.Map;

/**
 * Represents game area.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;

	/**
	 * One frame lasts 1000 / 30 ≈ 33.3 ms, which drawBoard uses to pace itself.
	 */
	private static final float TARGET_FPS = 30f;

	/**
	 * Cached image of the background and all fields. It is rebuilt only while null, which happens
	 * on the first frame and after reset.
	 */
	private Bitmap board;
	private Bitmap background;
	private Paint paint;

	/**
	 * These layout metrics are set only when the board bitmap is rebuilt. Field, piece and dice
	 * geometry and touch hit tests all read them.
	 */
	private int maxWidth;
	private int maxHeight;
	private int margin;
	private int cellSpacing;
	private int cellWidth, cellHeight;
	private int hMargin;
	private int vMargin;
	private int diceAreaHeight;

	private GameEngine engine;

	/**
	 * Gates doDraw so that nothing is drawn until init has loaded the drawables.
	 */
	private boolean initialized = false;

	/**
	 * Time the previous frame finished, used to pace the next one.
	 */
	private long lastTime = 0;

	private Drawable fieldDefault;
	private Drawable[] fields;
	private Drawable[] endFields;
	private Drawable[] pieces;
	private Drawable star;
	private Drawable globe;
	private Drawable diceSpinningBackground;
	private Drawable diceDot;
	private Drawable[] diceBackgrounds;
	/**
	 * Both where the dice is drawn and the tap target that rolls it. It stays null until the first
	 * frame has been drawn.
	 */
	private Rect diceRect;

	public GameView(Context context) {
		super(context);
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Every draw and touch path reads this engine, so it must be set before the first repaint or
	 * tap.
	 */
	public void setEngine(GameEngine engine) {
		this.engine = engine;
	}

	/**
	 * Registering this view as the holder callback makes surfaceCreated draw the first frame. The
	 * background bitmap is decoded only once, even if init runs again after reset.
	 */
	public void init(final Main main) {
		holder = getHolder();
		holder.addCallback(this);

		if (background == null) {
			background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		}

		paint = new Paint();

		// Prepare graphical resources.
		fieldDefault = main.getResources().getDrawable(R.drawable.field_default);
		// The colour arrays each have four slots and are indexed by Player.getPlayerIndex, so
		// indexes 0 to 3 are assumed.
		fields = new Drawable[4];
		fields[0] = main.getResources().getDrawable(R.drawable.field_player_1);
		fields[1] = main.getResources().getDrawable(R.drawable.field_player_2);
		fields[2] = main.getResources().getDrawable(R.drawable.field_player_3);
		fields[3] = main.getResources().getDrawable(R.drawable.field_player_4);
		endFields = new Drawable[4];
		endFields[0] = main.getResources().getDrawable(R.drawable.field_end_player_1);
		endFields[1] = main.getResources().getDrawable(R.drawable.field_end_player_2);
		endFields[2] = main.getResources().getDrawable(R.drawable.field_end_player_3);
		endFields[3] = main.getResources().getDrawable(R.drawable.field_end_player_4);
		pieces = new Drawable[4];
		pieces[0] = main.getResources().getDrawable(R.drawable.piece_1);
		pieces[1] = main.getResources().getDrawable(R.drawable.piece_2);
		pieces[2] = main.getResources().getDrawable(R.drawable.piece_3);
		pieces[3] = main.getResources().getDrawable(R.drawable.piece_4);
		globe = main.getResources().getDrawable(R.drawable.globe);
		star = main.getResources().getDrawable(R.drawable.star);
		diceSpinningBackground = main.getResources().getDrawable(R.drawable.dice_spinning_background);
		diceDot = main.getResources().getDrawable(R.drawable.dice_dot);
		diceBackgrounds = new Drawable[4];
		diceBackgrounds[0] = main.getResources().getDrawable(R.drawable.dice_background_player_1);
		diceBackgrounds[1] = main.getResources().getDrawable(R.drawable.dice_background_player_2);
		diceBackgrounds[2] = main.getResources().getDrawable(R.drawable.dice_background_player_3);
		diceBackgrounds[3] = main.getResources().getDrawable(R.drawable.dice_background_player_4);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Taps made during a computer player's turn are consumed and ignored.
					if (engine.getCurrentPlayer().isComputer()) {
						return true;
					}

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// The edges of the dice rectangle count as hits. Before the first frame
						// diceRect is null, the exception lands in the catch below, and the tap is
						// ignored.
						if (event.getX() >= diceRect.left && event.getX() <= diceRect.right &&
								event.getY() >= diceRect.top && event.getY() <= diceRect.bottom) {
							engine.diceClicked();
						} else {
							Piece pieceClicked = null;
							for (Player player : engine.getPlayers()) {
								for (Piece piece : player.getPieces()) {
									Physics physics = piece.getPhysics();
									// A piece's Physics X/Y is its centre, so a tap hits it when
									// it lies strictly within half a cell on both axes. With
									// cellWidth 28, that means less than 14 px away. Players and
									// pieces are checked in engine order, and the first match
									// wins.
									if (Math.abs(event.getX() - physics.getX()) < cellWidth / 2 && Math.abs(event.getY() - physics.getY()) < cellHeight / 2) {
										pieceClicked = piece;
										break;
									}
								}
								if (pieceClicked != null) {
									break;
								}
							}
							if (pieceClicked != null) {
								engine.pieceClicked(pieceClicked);
							}
						}
					}
				} catch (Exception e) {
					// Do nothing.
				}
				return true;
			}
		});

		initialized = true;
	}

	/**
	 * Clearing board and diceRect forces the next frame to recompute all layout. Clearing
	 * initialized blanks drawing until init is called again.
	 */
	public void reset() {
		board = null;
		diceRect = null;
		initialized = false;
	}

	/**
	 * Draws one frame: it paces the frame, blits the cached board, draws standing pieces, then
	 * moving pieces, then the dice. Any exception aborts the rest of the frame.
	 */
	private void drawBoard(Canvas canvas) throws Exception {
		long now = System.currentTimeMillis();
		float interval = 1000f / TARGET_FPS;
		// Example: if the last frame ended 10 ms ago, sleepTime = 33 − 10 = 23 ms. Waits of 5 ms
		// or less are skipped.
		if (now - lastTime < interval) {
			long sleepTime = (long) interval - (now - lastTime);
			if (sleepTime > 5) {
				Thread.sleep(sleepTime);
			}
			// Re-reading the clock after the sleep makes lastTime record when drawing actually
			// started.
			now = System.currentTimeMillis();
		}

		if (board == null) {
			// Example on a 480×800 view with a 15×15 board: margin is 12 and diceAreaHeight is 80.
			// maxWidth is 456 and maxHeight is 696. The cell width is min(456/15 − 2, 696/15 − 2)
			// = min(28, 44) = 28. That gives hMargin (480 − 420)/2 = 30 and vMargin (800 − 80 −
			// 420)/2 = 150.
			margin = getWidth() / 40;
			cellSpacing = 1;

			diceAreaHeight = getHeight() / 10;

			maxWidth = getWidth() - 2 * margin;
			maxHeight = getHeight() - 2 * margin - diceAreaHeight;
			cellWidth = Math.min(maxWidth / engine.getGameBoardCols() - 2 * cellSpacing, maxHeight / engine.getGameBoardRows()
					- 2 * cellSpacing);
			// Cells are square, sized by whichever axis is tighter.
			cellHeight = cellWidth;
			hMargin = (getWidth() - engine.getGameBoardCols() * cellWidth) / 2;
			vMargin = (getHeight() - diceAreaHeight - engine.getGameBoardRows() * cellHeight) / 2;

			board = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas boardCanvas = new Canvas(board);
			boardCanvas.drawBitmap(background, 0, 0, null);

			paint.setColor(Color.WHITE);

			Map<Player, HomeFields> homeFields = new Hashtable<Player, HomeFields>();
			for (Field field : engine.getFields()) {
				// Only the left and top edges are shifted by cellSpacing, so each field is
				// cellWidth − 1 px wide, which leaves a 1 px gap between cells.
				Rect fieldRect = new Rect(
					hMargin + (field.getLocation().getColumn() * cellWidth) + cellSpacing,
					vMargin + (field.getLocation().getRow() * cellHeight) + cellSpacing,
					hMargin + (field.getLocation().getColumn() * cellWidth) + cellWidth,
					vMargin + (field.getLocation().getRow() * cellHeight) + cellHeight
				);
				// A field's Physics holds its top-left corner, whereas a piece's Physics holds its
				// centre.
				Physics physics = new Physics(
					fieldRect.left,
					fieldRect.top,
					fieldRect.right - fieldRect.left,
					fieldRect.bottom - fieldRect.top
				);
				field.setPhysics(physics);
				// A start field is owned by the player for whom it is field number 1. It is
				// painted in that player's colour, with a globe inset by a sixth of a cell.
				if (field.isStartField()) {
					Player player = null;
					for (Player p : engine.getPlayers()) {
						if (field.getFieldNumber(p) == 1) {
							player = p;
							break;
						}
					}
					fields[player.getPlayerIndex()].setBounds(fieldRect);
					fields[player.getPlayerIndex()].draw(boardCanvas);
					fieldRect = new Rect(
						hMargin + (field.getLocation().getColumn() * cellWidth) + cellSpacing + cellWidth / 6,
						vMargin + (field.getLocation().getRow() * cellHeight) + cellSpacing + cellWidth / 6,
						hMargin + (field.getLocation().getColumn() * cellWidth) + cellWidth - cellWidth / 6,
						vMargin + (field.getLocation().getRow() * cellHeight) + cellHeight - cellWidth / 6
					);
					globe.setBounds(fieldRect);
					globe.draw(boardCanvas);
				} else if (field.getFeature() == Feature.HOME) {
					// Home fields are not drawn one by one. Instead, a bounding box is grown per
					// owning player and later drawn as a single block.
					HomeFields hFields = homeFields.get(field.getPlayers().get(0));
					if (hFields == null) {
						hFields = new HomeFields();
						homeFields.put(field.getPlayers().get(0), hFields);
					}
					if (fieldRect.left < hFields.minHomeX) {
						hFields.minHomeX = fieldRect.left;
					}
					if (fieldRect.top < hFields.minHomeY) {
						hFields.minHomeY = fieldRect.top;
					}
					if (fieldRect.right > hFields.maxHomeX) {
						hFields.maxHomeX = fieldRect.right;
					}
					if (fieldRect.bottom > hFields.maxHomeY) {
						hFields.maxHomeY = fieldRect.bottom;
					}
				} else if (field.getFeature() == Feature.NEAR_END) {
					Player player = field.getPlayers().get(0);
					fields[player.getPlayerIndex()].setBounds(fieldRect);
					fields[player.getPlayerIndex()].draw(boardCanvas);
				} else if (field.getFeature() == Feature.END) {
					Player player = field.getPlayers().get(0);
					endFields[player.getPlayerIndex()].setBounds(fieldRect);
					endFields[player.getPlayerIndex()].draw(boardCanvas);
				} else {
					fieldDefault.setBounds(fieldRect);
					fieldDefault.draw(boardCanvas);
					Rect symbolRect = new Rect(
						hMargin + (field.getLocation().getColumn() * cellWidth) + cellSpacing + cellWidth / 6,
						vMargin + (field.getLocation().getRow() * cellHeight) + cellSpacing + cellWidth / 6,
						hMargin + (field.getLocation().getColumn() * cellWidth) + cellWidth - cellWidth / 6,
						vMargin + (field.getLocation().getRow() * cellHeight) + cellHeight - cellWidth / 6
					);
					if (field.getFeature() == Feature.GLOBE) {
						globe.setBounds(symbolRect);
						globe.draw(boardCanvas);
					} else if (field.getFeature() == Feature.STAR) {
						star.setBounds(symbolRect);
						star.draw(boardCanvas);
					}
				}
			}
			// Each player's merged home area is drawn once, after all individual fields.
			for (Player player : homeFields.keySet()) {
				HomeFields hFields = homeFields.get(player);
				Rect fieldRect = new Rect(hFields.minHomeX, hFields.minHomeY, hFields.maxHomeX, hFields.maxHomeY);
				fields[player.getPlayerIndex()].setBounds(fieldRect);
				fields[player.getPlayerIndex()].draw(boardCanvas);
			}
		}

		// Copying the cached board each frame erases the previous frame's pieces and dice.
		canvas.drawBitmap(board, 0, 0, null);

		for (Player player : engine.getPlayers()) {
			// Get number of pieces sharing the same field. Draw them with an offset.
			for (int pieceIndex = 0; pieceIndex < player.getPieces().length; pieceIndex++) {
				Piece piece = player.getPieces()[pieceIndex];
				if (piece.isMoving()) {
					continue;
				}
				Field field = piece.getField();
				// Only this player's standing pieces are counted. dualPieceNo records how many of
				// them come before this piece in array order.
				int numberOfPiecesOnField = 0;
				// The number of this player's standing pieces on the field before this one.
				int dualPieceNo = 0;
				for (Piece p : player.getPieces()) {
					if (p.isMoving()) {
						continue;
					}
					if (p.getField() == field) {
						if (p == piece) {
							dualPieceNo = numberOfPiecesOnField;
						}
						numberOfPiecesOnField++;
					}
				}
				// A standing piece without Physics is given a centre at its field's centre, with
				// the field inset by a fifth of a cell. With cellWidth 28 that inset is 5 px,
				// giving a size of about 17 px.
				if (piece.getPhysics() == null && field != null) {
					Rect fieldRect = new Rect(
						hMargin + (field.getLocation().getColumn() * cellWidth) + cellSpacing + cellWidth / 5,
						vMargin + (field.getLocation().getRow() * cellHeight) + cellSpacing + cellWidth / 5,
						hMargin + (field.getLocation().getColumn() * cellWidth) + cellWidth - cellWidth / 5,
						vMargin + (field.getLocation().getRow() * cellHeight) + cellHeight - cellWidth / 5
					);
					Physics physics = new Physics(
						fieldRect.left + (fieldRect.right - fieldRect.left) / 2,
						fieldRect.top + (fieldRect.bottom - fieldRect.top) / 2,
						fieldRect.right - fieldRect.left,
						fieldRect.bottom - fieldRect.top
					);
					piece.setPhysics(physics);
				}
				int dispX = 0;
				int dispY = 0;
				// When two pieces share a field, the first is nudged up-left and the second
				// down-right, each by a third of the piece size.
				if (numberOfPiecesOnField == 2) {
					// Two pieces on the same field.
					if (dualPieceNo % 2 == 0) {
						dispX = -piece.getPhysics().getWidth() / 3;
						dispY = -piece.getPhysics().getHeight() / 3;
					} else {
						dispX = piece.getPhysics().getWidth() / 3;
						dispY = piece.getPhysics().getHeight() / 3;
					}
				} else if (numberOfPiecesOnField > 2) {
					// More than two pieces on the same field.
					switch (pieceIndex) {
						case 0:
							dispX = -piece.getPhysics().getWidth() / 3;
							dispY = -piece.getPhysics().getHeight() / 3;
							break;
						case 1:
							dispX = piece.getPhysics().getWidth() / 3;
							dispY = -piece.getPhysics().getHeight() / 3;
							break;
						case 2:
							dispX = piece.getPhysics().getWidth() / 3;
							dispY = piece.getPhysics().getHeight() / 3;
							break;
						case 3:
							dispX = -piece.getPhysics().getWidth() / 3;
							dispY = piece.getPhysics().getHeight() / 3;
							break;
					}
				}
				Physics physics = piece.getPhysics();
				// The +1 on the left and top keeps the width at width/2·2 − 1 around the centre.
				Rect pieceRect = new Rect(
					physics.getX() - physics.getWidth() / 2 + 1 + dispX,
					physics.getY() - physics.getHeight() / 2 + 1 + dispY,
					physics.getX() + physics.getWidth() / 2 + dispX,
					physics.getY() + physics.getHeight() / 2 + dispY
				);
				pieces[player.getPlayerIndex()].setBounds(pieceRect);
				pieces[player.getPlayerIndex()].draw(canvas);
			}
		}

		// Draw moving pieces.
		for (Player player : engine.getPlayers()) {
			for (Piece piece : player.getPieces()) {
				if (!piece.isMoving()) {
					continue;
				}
				if (piece.getPhysics() == null) {
					Field field = piece.getField();
					if (field != null) {
						Rect fieldRect = new Rect(
							hMargin + (field.getLocation().getColumn() * cellWidth) + cellSpacing + cellWidth / 5,
							vMargin + (field.getLocation().getRow() * cellHeight) + cellSpacing + cellWidth / 5,
							hMargin + (field.getLocation().getColumn() * cellWidth) + cellWidth - cellWidth / 5,
							vMargin + (field.getLocation().getRow() * cellHeight) + cellHeight - cellWidth / 5
						);
						Physics physics = new Physics(
							fieldRect.left + (fieldRect.right - fieldRect.left) / 2,
							fieldRect.top + (fieldRect.bottom - fieldRect.top) / 2,
							fieldRect.right - fieldRect.left,
							fieldRect.bottom - fieldRect.top
						);
						piece.setPhysics(physics);
					}
				}
				Physics physics = piece.getPhysics();
				Rect pieceRect = new Rect(
					physics.getX() - physics.getWidth() / 2 + 1,
					physics.getY() - physics.getHeight() / 2 + 1,
					physics.getX() + physics.getWidth() / 2,
					physics.getY() + physics.getHeight() / 2
				);
				pieces[player.getPlayerIndex()].setBounds(pieceRect);
				pieces[player.getPlayerIndex()].draw(canvas);
			}
		}

		// The dice sits one cell high, spanning the middle half of the width. It is centred
		// vertically between the board's bottom edge and the view's bottom. It is computed on the
		// first frame, and again after reset().
		if (diceRect == null) {
			// Example from the 480×800 layout: yy = 150 + 15·28 = 570, then 570 + (800 − 570)/2 =
			// 685. The dice spans x 120–360 and y 671–699.
			int yy = vMargin + engine.getGameBoardRows() * cellHeight;
			yy = yy + (getHeight() - yy) / 2;
			diceRect = new Rect(getWidth() / 4, yy - cellHeight / 2, getWidth() * 3 / 4, yy + cellHeight / 2);
		}

		// While spinning, the dice uses a neutral background. Otherwise it shows the current
		// player's colour.
		if (engine.getDice().isSpinning()) {
			diceSpinningBackground.setBounds(diceRect);
			diceSpinningBackground.draw(canvas);
		} else {
			diceBackgrounds[engine.getCurrentPlayer().getPlayerIndex()].setBounds(diceRect);
			diceBackgrounds[engine.getCurrentPlayer().getPlayerIndex()].draw(canvas);
		}
		// The dots sit in one row, with value + 1 equal gaps across the width. For a value of 3 on
		// a 240 px dice, the gap is 60 and dots are centred at left+60, +120 and +180, each with
		// radius 28/6 = 4.
		int radius = cellHeight / 6;
		int numberOfGaps = engine.getDice().getValue() + 1;
		int intervalSize = (diceRect.right - diceRect.left) / numberOfGaps;
		for (int i = 1; i <= engine.getDice().getValue(); i++) {
			int xx = diceRect.left + i * intervalSize;
			int yy = diceRect.top + (diceRect.bottom - diceRect.top) / 2;
			Rect diceDotRect = new Rect(xx - radius, yy - radius, xx + radius, yy + radius);
			diceDot.setBounds(diceDotRect);
			diceDot.draw(canvas);
		}

		lastTime = now;
	}

	/**
	 * Drawing is synchronised on the holder. The canvas is posted only if it was actually locked.
	 */
	public void repaint() {
		Canvas c = null;
		try {
			c = holder.lockCanvas(null);
			synchronized (holder) {
				doDraw(c);
			}
		} finally {
			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
		}
	}

	/**
	 * Exceptions from drawBoard are swallowed, so a failing frame is simply left partly drawn.
	 */
	protected void doDraw(Canvas canvas) {
		if (initialized) {
			try {
				drawBoard(canvas);
			} catch (Exception e) {
				// Do nothing.
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Do nothing.
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the first frame is drawn here. Later frames depend on repaint being called from
		// elsewhere.
		repaint();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Do nothing.
	}

	/**
	 * Per-player bounding box of home fields. It starts at extreme values so that the first field
	 * sets every edge.
	 */
	private class HomeFields {
		int minHomeX = Integer.MAX_VALUE;
		int minHomeY = Integer.MAX_VALUE;
		int maxHomeX = 0;
		int maxHomeY = 0;
	}
}
