/*
 * Treats an image as a grid of equal frames and draws one by clipping to a frame's size and
 * shifting the whole image so that frame lands at the destination.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	
    public Image image; // 存放精灵图像的图像对象
    public int frameWidth, frameHeight; // 单帧的宽度和高度
    public byte rows, columns; // 图像的行和列数
	
    public SpriteSheet(String imageString, int frameWidth, int frameHeight)
    {
	try {
            image = Image.createImage(imageString);
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            // 获取图像列帧数
            columns = (byte)(image.getWidth() / frameWidth) ;
            // A partial column still counts: a 100-pixel image with 16-pixel frames gives 6 plus
            // 1, so 7.
            if (image.getWidth() % frameWidth != 0)
            {
                columns++;
            }
            //获取图像行帧数
            rows = (byte)(image.getHeight() / frameHeight);
            if (image.getHeight() % frameHeight != 0)
            {
                rows++;
            }
        }
	catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
	
    // 绘制特定帧到目标位置
    public final void drawFrame(Graphics g, int destX, int destY, int frameIndexX, int frameIndexY)
    {
	// frameIndexX picks the row and frameIndexY the column, both counted from 1.
	g.setClip(destX, destY, frameWidth, frameHeight);
	g.drawImage(image, destX - (frameIndexY - 1) * frameWidth,
		    destY - (frameIndexX - 1) * frameHeight, 0 );
	g.setClip(0, 0, 128, 128);
    }
}
