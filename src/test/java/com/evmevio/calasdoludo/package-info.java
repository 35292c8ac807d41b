/** GameView draws on real Bitmaps here, and the window is drawn to PNG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.evmevio.calasdoludo;

import org.robolectric.annotation.GraphicsMode;
