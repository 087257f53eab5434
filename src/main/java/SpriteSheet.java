import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	public static void loadImage(int i)
	{
		try
		{
			// Image i is loaded from the JAR root as "/<i>.png", so id 3 reads "/3.png". A failed
			// load only prints a message and leaves the slot as it was.
			images[i] = javax.microedition.lcdui.Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
		}
		catch(Exception e)
		{
			System.out.println("loading image error");
			System.out.println(new StringBuffer().append("imgId").append(i).toString());
		}
	}
	
	public static void unloadImage(int i)
	{
		try	{
			// This clears the slot but does not shrink the array. The same id can be reloaded
			// later with loadImage.
			images[i] = null;
		}catch(Exception e)
		{
			System.out.println("loading image error");			
		}
	}


	/**
	 * Reads frames, then sequences, then animations, all as shorts through GameCanvas.readShort.
	 * The return value is the byte count consumed, so the caller can move past this block.
	 */
	public final int load(java.io.DataInputStream dataInputStream)  throws Exception
	{
		int bytesRead = 0;

		int numFrames = GameCanvas.readShort(dataInputStream);
		bytesRead += 2;
		// Each frame takes four shorts. Three frames fill 12 entries and add 2 + 3*8 = 26 bytes.
		frameBounds = new short[numFrames * 4];
		for(int i = 0; i < numFrames; i++)
		{
			frameBounds[4 * i + 0] = GameCanvas.readShort(dataInputStream); bytesRead += 2; // height
			frameBounds[4 * i + 1] = GameCanvas.readShort(dataInputStream); bytesRead += 2; // width
			frameBounds[4 * i + 2] = GameCanvas.readShort(dataInputStream); bytesRead += 2; // x offset in the image
			frameBounds[4 * i + 3] = GameCanvas.readShort(dataInputStream); bytesRead += 2; // y offset in the image
		}

		int numSequences = GameCanvas.readShort(dataInputStream);
		bytesRead += 2;
		sequences = new short[numSequences][];
		for(int i = 0; i < numSequences; i++)
		{
			int numFrameParts = GameCanvas.readShort(dataInputStream);
			bytesRead += 2;
			sequences[i] = new short[4 * numFrameParts];
			// Each sequence part is four shorts (frame index, flip bits, dx, dy). They are read in
			// one block of 8 bytes per part and then split into shorts.
			byte[] arr = new byte[4 * numFrameParts * 2];
			dataInputStream.readFully(arr, 0, arr.length);
			bytesRead += arr.length;
			for(int j = 0; j < sequences[i].length; j++)
				sequences[i][j] = GameCanvas.readShortAt(arr, j << 1);
		}

		int numAnimations = GameCanvas.readShort(dataInputStream);
		bytesRead += 2;
		frameCounts = new byte[numAnimations];
		frameTimings = new byte[numAnimations][];
		for(int i = 0; i < numAnimations; i++)
		{
			int numAnimFrames = GameCanvas.readShort(dataInputStream);
			bytesRead += 2;
			// Stored as a byte, so a count above 127 wraps negative. drawAnimation then treats
			// that animation as empty.
			frameCounts[i] = (byte) numAnimFrames;
			// Two bytes per animation frame: the sequence index, then the duration.
			frameTimings[i] = new byte[numAnimFrames * 2];
			dataInputStream.readFully(frameTimings[i], 0, numAnimFrames * 2);
			bytesRead += numAnimFrames * 2;
		}

		return bytesRead;
	}

	private void drawFrame(int type, int frameIdx, int x, int y, javax.microedition.lcdui.Graphics g, int transformType)
	{
		short fW = frameBounds[4*frameIdx+0];
		short fH = frameBounds[4*frameIdx+1];
		short frameW = frameBounds[4*frameIdx+2];
		short frameH= frameBounds[4*frameIdx+3];

		// With no transform, the clip covers the frame at (x, y). The image is shifted back by the
		// frame's offset, so only that cell shows.
		if(transformType == 0)
		{
			g.setClip(x, y, fH, fW);
			g.clipRect(x, y, fH, fW);
			g.drawImage(images[type], (x - frameW) , (y - frameH), transformType);
		}else
		{
			// Transformed draws anchor from the far image edge, so the full image width and height
			// enter the offset.
			int transformStep=images[type].getWidth();
			int fixWidth=images[type].getHeight();
			directGraphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
			switch(transformType)
			{
				case 16384:
					g.setClip(x, y - fW, fH, fW);
					g.clipRect(x, y - fW, fH, fW);
					directGraphics.drawImage(images[type],x - frameW, (y - fixWidth) + frameH, 0, transformType);
					break;
				case 8192:
					g.setClip(x - fH, y, fH, fW);
					g.clipRect(x - fH, y, fH, fW);
					directGraphics.drawImage(images[type], (x - transformStep) + frameW, y - frameH, 0, transformType);
					break;
				default:
					g.setClip(x - fH, y - fW, fH, fW);
					g.clipRect(x - fH, y - fW, fH, fW);
					directGraphics.drawImage(images[type], (x - transformStep) + frameW, ((y - fixWidth) + frameH), 0, transformType);
					break;
				

			}
		}
	}

	public final void drawSequence(int imgTyp,int sequenceIdx, int x, int y, javax.microedition.lcdui.Graphics g)
	{
		int checkX=0;
		int checkY=0;
		int checkW=0;
		int checkH=0;
		// The part count is the sequence length divided by four. A sequence with no parts draws
		// nothing.
		for(int i = 0, N = sequences[sequenceIdx].length / 4; i < N; i++)
		{
			int dX = sequences[sequenceIdx][4*i+2];
			int dY = sequences[sequenceIdx][4*i+3];
			drawFrame(imgTyp,sequences[sequenceIdx][4*i], x + dX, y + dY, g, getFlipMode(sequences[sequenceIdx][4*i+1]));
		}
	}

	public final void drawSequenceChecked(int imgTyp, int sequenceIdx, int x, int y, javax.microedition.lcdui.Graphics g, boolean yeah)
	{
		int checkX=0;
		int checkY=0;
		int checkW=0;
		int checkH=0;
		for(int i = 0, N = sequences[sequenceIdx].length / 4; i < N; i++)
		{
			int dX = sequences[sequenceIdx][4*i+2];
			int dY = sequences[sequenceIdx][4*i+3];
			drawFrameClipped(imgTyp,sequences[sequenceIdx][4*i], x + dX, y + dY, g, getFlipMode(sequences[sequenceIdx][4*i+1]));
		}
	}

	/**
	 * Same as drawFrame, but the frame clip is intersected with the caller's clip and the draw is
	 * skipped when they don't overlap. The caller's clip is restored before return.
	 */
	private void drawFrameClipped(int type, int frameIdx, int x, int y,javax.microedition.lcdui.Graphics g, int transformType) 
	{

		short h= frameBounds[4*frameIdx+0];
		short w = frameBounds[4*frameIdx+1];
		short cx = frameBounds[4*frameIdx+2];
		short cy = frameBounds[4*frameIdx+3];

		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipW=g.getClipWidth();
		int clipH=g.getClipHeight();

		if(transformType == 0)
		{

			// The frame rectangle is set first, then narrowed to the saved clip by clipRect.
			// Reversing the order would drop the caller's bounds.
			g.setClip(x, y, w, h);
			g.clipRect(clipX, clipY, clipW, clipH);

			if(rectsOverlap(clipX, clipY, clipW, clipH, x, y, w, h))
				g.drawImage(images[type], x - cx, y - cy, transformType);
		} else
		{
			int transformStep=images[type].getWidth();
			int fixWidth=images[type].getHeight();
			directGraphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);


			switch(transformType)
			{
				case 16384:
					g.setClip(x, y - h, w, h);
					g.clipRect(clipX, clipY, clipW, clipH);

					if(rectsOverlap(clipX, clipY, clipW, clipH, x, y - h, w, h))
					{
						directGraphics.drawImage(images[type], x - cx, (y - fixWidth) + cy, 0, transformType);
					} else
					{
						g.setClip(clipX, clipY, clipW, clipH);
					}
					break;
				case 8192:
					g.setClip(x - w, y, w, h);
					g.clipRect(clipX, clipY, clipW, clipH);

					if(rectsOverlap(clipX, clipY, clipW, clipH, x - w, y, w, h))
					{
						directGraphics.drawImage(images[type], (x - transformStep) + cx, (y - cy), 0, transformType);
					}
					break;
				default:
					g.setClip(x - w, y - h, w, h);
					g.clipRect(clipX, clipY, clipW, clipH);

					if(rectsOverlap(clipX, clipY, clipW, clipH, x - w, y - h, w, h))
					{
						directGraphics.drawImage(images[type],(x - transformStep) + cx, (y - fixWidth) + cy, 0, transformType);

					} else
					{
						g.setClip(clipX, clipY, clipW, clipH);
						return;
					}
					break;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);

	}

	/**
	 * Bit 0 selects 8192 and bit 1 selects 16384; both bits together give 180. For example, 3
	 * gives 180 and 2 gives 16384.
	 */
	private static int getFlipMode(short transformIdx)
	{
		int transformType;
		return transformType = (transformIdx & 1) == 1 ? (transformIdx & 2) == 2 ? 180 : 8192 : (transformIdx & 2) == 2 ? 16384 : 0;
	}

	public final void drawAnimation(int imgTyp, int animationIdx, int frameIdx, int x, int y, javax.microedition.lcdui.Graphics g)
	{
		int sequenceIdx;
		if(frameCounts[animationIdx] < 0 || frameIdx >= frameCounts[animationIdx])
			return;
		else
			sequenceIdx = frameTimings[animationIdx][2 * frameIdx];
		drawSequence(imgTyp,sequenceIdx, x, y, g);
	}

	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Edges that only touch don't count as overlap, so a rectangle at x=10, w=5 and one at
		// x=15 don't overlap.
		return x1 < x2 + w2 && y1 < y2 + h2 && x2 < x1 + w1 && y2 < y1 + h1;
	}

	public final int getDuration(int animationIdx, int frameIdx)
	{
		// The stored duration is offset by one, so a stored 1 gives 0 ticks to wait.
		return frameTimings[animationIdx][2 * frameIdx + 1] - 1;
	}

	public final int getFrameCount(int animIdx)
	{
		return frameCounts[animIdx];
	}

	public static Image[] images = new Image[15];
	public short frameBounds[];
	public short sequences[][];
	public byte frameTimings[][];
	public byte frameCounts[];


	public DirectGraphics directGraphics;

}
