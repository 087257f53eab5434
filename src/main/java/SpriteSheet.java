/*
 * Loads a binary sprite description and draws its animations from a static image table shared by
 * all sheets. load reads frame rectangles, sequences of frame parts with flip bits and offsets,
 * and animations that give each frame a sequence index and a duration. drawAnimation maps an
 * animation frame to a sequence, and each part is drawn by clipping to its rectangle within a
 * sheet image. Images are kept in images[type], so the slot must be filled by loadImage before
 * drawing. Flipped parts go through Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * Reads /i.png into images[i]; on failure it prints a message and leaves the slot unchanged.
	 */
	public static void loadImage(int i)
	{
		try
		{
			images[i] = Image.createImage("/" + i + ".png");
		}
		catch(Exception e)
		{
			System.out.println("loading image error");
			System.out.println("imgId" + i);
		}
	}
	
	public static void unloadImage(int i)
	{
		try	{
			images[i] = null;
		}catch(Exception e)
		{
			System.out.println("loading image error");			
		}
	}


	/**
	 * The format is a frame count then 4 shorts per frame; a sequence count then, per sequence, a
	 * part count and 4 shorts per part read as one block; an animation count then, per animation,
	 * a frame count and one byte pair per frame. Returns the bytes consumed: one frame, one
	 * single-part sequence and one two-frame animation take 10 + 12 + 8 = 30.
	 */
	public final int load(DataInputStream dataInputStream)  throws Exception
	{
		int bytesRead = 0;

		int numFrames = GameCanvas.readShort(dataInputStream);
		bytesRead += 2;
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
			// The count is kept as a signed byte; drawAnimation draws nothing when it comes out
			// negative.
			frameCounts[i] = (byte) numAnimFrames;
			frameTimings[i] = new byte[numAnimFrames * 2];
			dataInputStream.readFully(frameTimings[i], 0, numAnimFrames * 2);
			bytesRead += numAnimFrames * 2;
		}

		return bytesRead;
	}

	/**
	 * Sets the clip to the w by h box at x,y and draws the whole image offset by the frame's
	 * source position, so only that region shows. Flipped boxes extend left (8192) or up (16384)
	 * from x,y. The caller's clip is replaced and stays at the box afterwards.
	 */
	private void drawFrame(int type, int frameIdx, int x, int y, Graphics g, int transformType)
	{
		short h = frameBounds[4*frameIdx+0];
		short w = frameBounds[4*frameIdx+1];
		short cx = frameBounds[4*frameIdx+2];
		short cy= frameBounds[4*frameIdx+3];

		if(transformType == 0)
		{
			g.setClip(x, y, w, h);
			g.clipRect(x, y, w, h);
			g.drawImage(images[type], (x - cx) , (y - cy), transformType);
		}else
		{
			int imageWidth=images[type].getWidth();
			int imageHeight=images[type].getHeight();
			directGraphics = DirectUtils.getDirectGraphics(g);
			switch(transformType)
			{
				case 16384:
					g.setClip(x, y - h, w, h);
					g.clipRect(x, y - h, w, h);
					directGraphics.drawImage(images[type],x - cx, (y - imageHeight) + cy, 0, transformType);
					break;
				case 8192:
					g.setClip(x - w, y, w, h);
					g.clipRect(x - w, y, w, h);
					directGraphics.drawImage(images[type], (x - imageWidth) + cx, y - cy, 0, transformType);
					break;
				default:
					g.setClip(x - w, y - h, w, h);
					g.clipRect(x - w, y - h, w, h);
					directGraphics.drawImage(images[type], (x - imageWidth) + cx, ((y - imageHeight) + cy), 0, transformType);
					break;
				

			}
		}
	}

	public final void drawSequence(int type,int sequenceIdx, int x, int y, Graphics g)
	{
		for(int i = 0, N = sequences[sequenceIdx].length / 4; i < N; i++)
		{
			// A part is 4 shorts: frame index, flip bits, and x and y offset from the sequence
			// origin.
			int dX = sequences[sequenceIdx][4*i+2];
			int dY = sequences[sequenceIdx][4*i+3];
			drawFrame(type,sequences[sequenceIdx][4*i], x + dX, y + dY, g, getFlipMode(sequences[sequenceIdx][4*i+1]));
		}
	}

	public final void drawSequenceChecked(int type, int sequenceIdx, int x, int y, Graphics g, boolean yeah)
	{
		for(int i = 0, N = sequences[sequenceIdx].length / 4; i < N; i++)
		{
			int dX = sequences[sequenceIdx][4*i+2];
			int dY = sequences[sequenceIdx][4*i+3];
			drawFrameClipped(type,sequences[sequenceIdx][4*i], x + dX, y + dY, g, getFlipMode(sequences[sequenceIdx][4*i+1]));
		}
	}

	/**
	 * Like drawFrame, but it intersects the box with the caller's clip, draws only when the two
	 * overlap, and restores the caller's clip before returning.
	 */
	private void drawFrameClipped(int type, int frameIdx, int x, int y,Graphics g, int transformType) 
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

			g.setClip(x, y, w, h);
			g.clipRect(clipX, clipY, clipW, clipH);

			if(rectsOverlap(clipX, clipY, clipW, clipH, x, y, w, h))
				g.drawImage(images[type], x - cx, y - cy, transformType);
		} else
		{
			int imageWidth=images[type].getWidth();
			int imageHeight=images[type].getHeight();
			directGraphics = DirectUtils.getDirectGraphics(g);


			switch(transformType)
			{
				case 16384:
					g.setClip(x, y - h, w, h);
					g.clipRect(clipX, clipY, clipW, clipH);

					if(rectsOverlap(clipX, clipY, clipW, clipH, x, y - h, w, h))
					{
						directGraphics.drawImage(images[type], x - cx, (y - imageHeight) + cy, 0, transformType);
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
						directGraphics.drawImage(images[type], (x - imageWidth) + cx, (y - cy), 0, transformType);
					}
					break;
				default:
					g.setClip(x - w, y - h, w, h);
					g.clipRect(clipX, clipY, clipW, clipH);

					if(rectsOverlap(clipX, clipY, clipW, clipH, x - w, y - h, w, h))
					{
						directGraphics.drawImage(images[type],(x - imageWidth) + cx, (y - imageHeight) + cy, 0, transformType);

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

	private static int getFlipMode(short transformIdx)
	{
		// Bit 0 alone gives DirectGraphics horizontal flip (8192), bit 1 alone vertical flip
		// (16384), both give 180-degree rotation (180), and neither gives 0, which uses plain
		// Graphics.
		return (transformIdx & 1) == 1 ? (transformIdx & 2) == 2 ? 180 : 8192 : (transformIdx & 2) == 2 ? 16384 : 0;
	}

	public final void drawAnimation(int type, int animationIdx, int frameIdx, int x, int y, Graphics g)
	{
		int sequenceIdx;
		// Frames past the end draw nothing; the frame's sequence index is the first byte of its
		// pair.
		if(frameCounts[animationIdx] < 0 || frameIdx >= frameCounts[animationIdx])
			return;
		else
			sequenceIdx = frameTimings[animationIdx][2 * frameIdx];
		drawSequence(type,sequenceIdx, x, y, g);
	}

	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Touching edges don't count: (0,0,10,10) and (10,0,5,5) fail on 10 < 10.
		return x1 < x2 + w2 && y1 < y2 + h2 && x2 < x1 + w1 && y2 < y1 + h1;
	}

	public final int getDuration(int animationIdx, int frameIdx)
	{
		// The stored value is one more than the delay used by update, so a stored 1 advances the
		// frame on every call.
		return frameTimings[animationIdx][2 * frameIdx + 1] - 1;
	}

	public final int getFrameCount(int animIdx)
	{
		return frameCounts[animIdx];
	}

	/**
	 * Shared by all sheets and indexed by actor type.
	 */
	public static Image[] images = new Image[15];
	public short frameBounds[];
	public short sequences[][];
	public byte frameTimings[][];
	public byte frameCounts[];


	public DirectGraphics directGraphics;

}
