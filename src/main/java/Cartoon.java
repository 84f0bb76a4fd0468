/*
 * Loads an animated cartoon from a resource stream and draws its groups with the MIDP Graphics
 * API. load reads a header, then a table of parts (image index, source rectangle, anchor offset),
 * then groups of positioned parts, then timed sequences. It then decodes one palette-indexed image
 * per entry and overwrites part sizes from those images. drawFrame resolves each group record
 * through the inverted part-id table and draws either a whole image or a region, applying the
 * record's transform code. The shared arrays are filled only by load, so drawing needs a
 * successfully loaded cartoon.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cartoon {

  public static void remapIndices(Cartoon c, int itemId) {
    // no replacement table is ever set, so any non-empty group throws here
    short[] table = null;
    for(int n = 0; n < c.groupCount; ) {
      short[] grp = c.groups[n];
      int m = grp.length;
      // Part ids sit in slot 1 of each 4-short record, so k visits 1, 5, 9 and so on; table is
      // scanned as pairs, with the match at the odd slot and its replacement just before it.
      for(int k = 1; k < m; ) {
        for(int i = table.length - 1; i >= 0; i -= 2)
          if(table[i] == grp[k])
            grp[k] = table[i - 1];      
        k += 4;
      }
      n++;
    }
  } 

  public static final Cartoon load(String fname) {
    DataInputStream dataStream = new DataInputStream(fname.getClass().getResourceAsStream(fname));
    try {
      Cartoon res = readCartoon(dataStream);
      if(res == null)
        return null;
      // The image count follows the cartoon data; fillBounds reads one image per part, so the
      // count must be at least partCount.
      res.images = new Image[dataStream.readInt()];
      for(int i = 0; i < res.images.length;) {
        Image img = readImage(dataStream);
        res.images[i] = img;
        i++;        
      }
      fillBounds(res, res.images);     
      // This flag makes drawFrame draw each part's own image whole instead of cutting a region
      // from a shared sheet.
      res.imagesReady = true;
      dataStream.close();
      return res;
    } catch(IOException ex) {
      ex.printStackTrace();
    }
    // An IOException, like a bad header above, ends without a usable cartoon.
    return null;
  }

  /**
   * Reads width, height, a pixel-size code and an int palette, then expands packed indices into
   * ARGB pixels, most significant bits first; an unknown code gives null.
   */
  private static final Image readImage(DataInputStream stream) throws IOException {
    int w = stream.readInt(),
            h = stream.readInt();
    byte pixelSize = stream.readByte();
    int paletteSize = stream.readInt();
    int palette[] = new int[paletteSize];
    for(int i = 0; i < paletteSize; i++)
      palette[i] = stream.readInt();
    int[] argb = new int[w * h];
 
    switch(pixelSize) {
      case 0:
        // Code 0 packs two 4-bit indices per byte, high nibble first: byte 0x3A yields palette[3]
        // then palette[10]. The body and the loop header each advance idx, and the break stops an
        // odd pixel count from writing a second index past the end.
        for(int idx = 0,packed = 0; idx < argb.length; idx++) {
          packed = stream.readByte() & 0xFF;  
          argb[idx++] = palette[(packed >> 4) & 0xF];
          if(idx >= argb.length)
            break;
          argb[idx] = palette[packed & 0xF];          
        } 
        break;
      case 1:
        int state = 0;
        // Code 1 stores four 6-bit indices in three bytes; state 0 loads the 24 bits and states 1
        // to 3 take the remaining fields without further reads.
        for(int idx = 0,packed = 0; idx < argb.length;) {   
          switch(state) {
            case 0:            
              packed = (stream.readByte() & 0xFF) << 16 |
                      (stream.readByte() & 0xFF) << 8 |
                      (stream.readByte() & 0xFF);    
              
              argb[idx++] = palette[(packed >> 18) & 63];
              state = 1;              
              break;
            case 1:            
              argb[idx++] = palette[(packed >> 12) & 63];
              state = 2;              
              break;
            case 2:            
              argb[idx++] = palette[(packed >>  6) & 63];
              state = 3;              
              break;
            case 3:              
              argb[idx++] = palette[packed & 63];
              state = 0;              
              break;
          }
        }
        break;
      case 2:
        for(int idx = 0,packed = 0; idx < argb.length;) {         
          // Code 2 uses one unsigned byte per pixel.
          packed = stream.readByte() & 0xFF;
          argb[idx++] = palette[packed]; 
        }
        break;
      case 3:
        for(int idx = 0,packed = 0; idx < argb.length;) {
          // Code 3 packs two 12-bit indices into three bytes, the upper 12 bits first.
          packed = (stream.readByte() & 0xFF) << 16 |
              (stream.readByte() & 0xFF) << 8 |
              (stream.readByte() & 0xFF);          
          argb[idx++] = palette[(packed >> 12) & 4095];
          if(idx >= argb.length)
            break;
          argb[idx++] = palette[packed & 4095]; 
        } 
        break;
      case 4:
        for(int idx = 0,packed = 0; idx < argb.length;) {
          // Code 4 uses one unsigned 16-bit index per pixel.
          packed = stream.readShort() & 0xFFFF;
          argb[idx++] = palette[packed];
        }
        break;
      default:
        return null;
    } 
    // The final true keeps the alpha byte of each palette entry.
    return Image.createRGBImage(argb, w, h, true);
  }

  /**
   * frameID selects a group; each 4-short record holds a transform code, a part id, and x and y
   * relative to the anchor point x, y.
   */
  public static void drawFrame(Graphics g, Image[] img, Cartoon c, int frameID, int x, int y, boolean flipH, boolean flipV) {
    int transform = 0,w = 0, h = 0,i = 0;

    // -1 means no group, so nothing is drawn.
    if(frameID == -1)
      return;
    
    short[] group = c.groups[frameID]; 
    
    for(int j = 0; j < group.length; j += 4) {      
      int code = group[j];
      // Part ids go through the inverted table to a part position, whose 7 slots start at i * 7.
      i = c.indexMap[group[j + 1]];
      int index = i * 7;
      w = c.partData[index + 3];
      h = c.partData[index + 4];
      int offsetX = c.partData[index + 5];
      int offsetY = c.partData[index + 6];
      // Bit 0 of the code is a horizontal flip and bit 1 a vertical flip, so mirroring the whole
      // frame toggles those bits: code 0 becomes 1 under flipH, and 3 becomes 2.
      code = flipH ? code ^ 1 : code;
      code = flipV ? code ^ 2 : code;
      // an unknown code keeps the transform of the previous part
      switch(code) {
        case 0:
          transform = 0;
          break;
        case 1:
          // The offset is mirrored inside the part so the anchor stays on the same pixel: width 10
          // and offset 2 give 7.
          offsetX = w - offsetX - 1;
          transform = Util.TRANSFORM_FLIP_X;
          break;
        case 2:
          offsetY = h - offsetY - 1;
          transform = Util.TRANSFORM_FLIP_Y;
          break;
        case 3:
          offsetX = w - offsetX - 1;
          offsetY = h - offsetY - 1;
          transform = Util.TRANSFORM_FLIP_XY;
          break;
        case 4:
          // Codes 4 to 7 exchange the axes, so the offsets swap and, where a flip applies, are
          // mirrored across height or width.
          int oldX4 = offsetX;
          offsetX = h - offsetY - 1;
          offsetY = oldX4;
          transform = Util.TRANSFORM_SWAP_FLIP_X;
          break;
        case 5:
          int oldX5 = offsetX;
          offsetX = offsetY;
          offsetY = oldX5;
          transform = Util.TRANSFORM_SWAP;
          break;
        case 6:
          int oldX6 = offsetX;
          offsetX = h - offsetY - 1;
          offsetY = w - oldX6 - 1;
          transform = Util.TRANSFORM_SWAP_FLIP_XY;
          break;
        case 7:
          int oldX7 = offsetX;
          offsetX = offsetY;
          offsetY = w - oldX7 - 1;
          transform = Util.TRANSFORM_SWAP_FLIP_Y;
          break; 
      }
      // Mirroring the frame also mirrors each record's position about x or y.
      int tx =  flipH ? x - group[j + 2] - offsetX : x + group[j + 2] - offsetX;
      int ty = flipV ? y - group[j + 3] - offsetY : y + group[j + 3] - offsetY;
      // With per-part images, img[i] is drawn whole; otherwise the region at source x, y of size w
      // by h is cut from the image named by the part's first slot.
      if(c.imagesReady)
        Util.drawImage(g, img[i], tx, ty, Graphics.TOP | Graphics.LEFT, transform);
      else {
        i = index;
        Util.drawRegion(g, img[c.partData[i]], c.partData[i + 1], c.partData[i + 2], w, h, tx, ty, transform);
      }
    }
  }

  /**
   * Walks partData in 7-slot strides, skipping image index and source position, and writes each
   * image's real width and height. Modes 2, 3 and 4 then reset the offset to the top-right,
   * bottom-right or bottom-left pixel; other modes keep the offsets set by readCartoon.
   */
  private static void fillBounds(Cartoon c, Image[] img) {   
      int h = 0;
      for(int i = 0; i < c.partCount; i++) {       
        h += 3;
        c.partData[h++] = (short)img[i].getWidth();
        c.partData[h++] = (short)img[i].getHeight();
        switch(c.mode) {
          case 0:
            h += 2;
            break;
          case 2:
            c.partData[h++] = (short)(img[i].getWidth() - 1);
            c.partData[h++] = 0;
            break;
          case 3:
            c.partData[h++] = (short)(img[i].getWidth() - 1);
            c.partData[h++] = (short)(img[i].getHeight() - 1);
            break;
          case 4:
            c.partData[h++] = 0;
            c.partData[h++] = (short)(img[i].getHeight() - 1);
            break;
          case 5:
            h += 2;
            break;
          default:
            h += 2;
            break;
        }
      }
  }

  /**
   * Returns null if the header string differs; on a match it reads parts, groups and sequences in
   * that fixed order, big-endian as DataInputStream defines.
   */
  private static final Cartoon readCartoon(DataInputStream stream) throws IOException {
    Cartoon res = new Cartoon();
    if(!stream.readUTF().equals("CartoonEditV1.0.0"))
      return null;
    
    // One header byte is read and not used.
    stream.readByte();
    // The part count is unsigned, 0 to 65535.
    res.partCount = stream.readShort() & 0xFFFF; 
    res.mode = stream.readByte();

    int part = 0;
    res.indexMap = new short[res.partCount];
    res.partData = new short[res.partCount * 7];
    
    // The flag selects signed 16-bit ids or unsigned 8-bit ids.
    boolean wideIds = stream.readBoolean();
    
    for(int i = 0; i < res.partCount; i++) {
      if(wideIds)
        res.indexMap[i] = stream.readShort();
      else
        res.indexMap[i] = (short)(stream.readByte() & 0xFF);
      
      // The image index is an unsigned byte; the next four shorts are source x, source y, width
      // and height.
      res.partData[part++] = (short)(stream.readByte() & 0xFF);
      res.partData[part++] = stream.readShort();
      res.partData[part++] = stream.readShort();
      res.partData[part++] = stream.readShort();
      res.partData[part++] = stream.readShort();
      
      // The mode decides the anchor offset: modes 0 and 5 read it, mode 1 leaves 0, 0, and modes 2
      // to 4 derive it from width and height two slots back; for width 10 and height 6, mode 3
      // gives 9, 5.
      switch(res.mode) {
        case 0:
          res.partData[part++] = stream.readShort();
          res.partData[part++] = stream.readShort();
          break;
        case 1:
          part++;
          part++;
          break;
        case 2:
          res.partData[part] = (short)(res.partData[part - 2] - 1);
          part++;
          part++;
          break;
        case 3:
          res.partData[part] = (short)(res.partData[part - 2] - 1);
          part++;
          res.partData[part] = (short)(res.partData[part - 2] - 1);
          part++;
          break;
        case 4:
          part++;
          res.partData[part] = (short)(res.partData[part - 2] - 1);
          part++;
          break;
        case 5:
          res.partData[part++] = stream.readShort();
          res.partData[part++] = stream.readShort();
        default:
          break;
      }
    }
    
    res.groupCount = stream.readShort();
    res.groups = new short[res.groupCount][];
    
    for(int i = 0; i < res.groupCount; i++) {
      // The stored count is in records; shifting by 2 turns it into shorts, four per record.
      int groupDataCount = (stream.readShort() << 2);
      res.groups[i] = new short[groupDataCount];
      int gi = 0;
      
      while(gi < groupDataCount) {
        // Each group record is an unsigned byte transform code, then part id, x and y.
        res.groups[i][gi++] = (short)(stream.readByte() & 0xFF);
        res.groups[i][gi++] = stream.readShort();
        res.groups[i][gi++] = stream.readShort();
        res.groups[i][gi++] = stream.readShort();
      }
    }
    
    // Each sequence is a list of steps holding a group index, an unsigned byte duration and
    // subframe lists of 4-short records.
    int frameCount = stream.readShort();
    res.frameImages = new short[frameCount][];
    res.frameDurations = new short[frameCount][];
    
    res.frameParts = new short[frameCount][][][];
    for(int j = 0; j < frameCount; j++) {
      int sequenceLength = stream.readShort();
      res.frameImages[j] = new short[sequenceLength];
      res.frameDurations[j] = new short[sequenceLength];
      res.frameParts[j] = new short[sequenceLength][][];
      
      for(int k = 0; k < sequenceLength; k++) {
        res.frameImages[j][k] = stream.readShort();
        res.frameDurations[j][k] = (short)(stream.readByte() & 0xFF);
        int imageFrameCount = stream.readShort();
        res.frameParts[j][k] = new short[imageFrameCount][];
        
        for(int l = 0; l < imageFrameCount; l++) {
          int frameDataCount = (stream.readShort() << 2);
          res.frameParts[j][k][l] = new short[frameDataCount];
          int fi = 0;
          
          while(fi < frameDataCount) {
            res.frameParts[j][k][l][fi] = stream.readShort();
            fi++;
            res.frameParts[j][k][l][fi] = stream.readShort();
            fi++;
            res.frameParts[j][k][l][fi] = stream.readShort();
            fi++;
            res.frameParts[j][k][l][fi] = stream.readShort();
            fi++;
          }
        }
      }
    }
    // invert the part id table: part id -> part position
    short[] ids = res.indexMap;
    short maxId = 0;
    for(int i = ids.length - 1; i >= 0; i--) {
      if(ids[i] > maxId)
        maxId = ids[i];
    }
    // Table size is the largest id plus one; ids {5, 2} give length 6 with entry 5 = 0 and entry 2
    // = 1. A duplicate id keeps the later position.
    short[] inverse = new short[maxId + 1];
    for(short i = 0; i < ids.length; i++) {
      inverse[ids[i]] = i;
    }
    res.indexMap = inverse;
    return res;
  }

  /**
   * Anchor mode from the header, used again by fillBounds.
   */
  private byte mode;
  /**
   * Set by load once images are decoded.
   */
  private boolean imagesReady;
  public Image[] images;
  private int groupCount;
  private int partCount;
  /**
   * After readCartoon, indexed by part id and giving the part's position.
   */
  private short[] indexMap;
  // 7 values per part: image index, source x, source y, width, height, offset x, offset y
  private short[] partData;
  /**
   * Groups of 4-short records: transform code, part id, x, y.
   */
  private short[][] groups;
  /**
   * [sequence][step][subframe] arrays of 4-short records; only their lengths are read here.
   */
  private short[][][][] frameParts;
  /**
   * [sequence][step] group index drawn at each step.
   */
  public short[][] frameImages;
  /**
   * [sequence][step] duration of each step.
   */
  public short[][] frameDurations;
  /**
   * Mode bit 0 mirrors horizontally and bit 1 vertically; a mode outside 0 to 3 draws nothing.
   */
  public static void drawFrameMirrored(Graphics g, Image[] img, Cartoon c, int frameID, int x, int y, int mode) { 
   switch (mode) {
        case 0:
          drawFrame(g, img, c, frameID, x, y, false, false);
          break;

        case 1:
          drawFrame(g, img, c, frameID, x, y, true, false);
          break;

        case 2:
          drawFrame(g, img, c, frameID, x, y, false, true);
          break;

        case 3:
          drawFrame(g, img, c, frameID, x, y, true, true);
          break;
      }    
  }
  public static int getPartCount(Cartoon c, int group, int frame, int subframe)
  {
    short[] partD = c.frameParts[group][frame][subframe];
    // Four shorts per record, so the length divided by 4 is the record count.
    return (partD.length / 4);
  }
}
