package v.server.helper;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import v.common.coder.Base64Coder;
import v.common.number.Double3;
import v.common.number.Int2;
import v.common.number.Int4;

public final class ImageHelper{
	/**
	 * 缩放BufferedImage, 使用SCALE_SMOOTH缩放算法
	 * 
	 * @param img
	 * @param width 新宽度
	 * @param height 新高度
	 * @param include == true ? 在合适比例下让width, height完全包含图像 : 在合适比例下width, height里的面积全为图像
	 * @param enlarge 是否放大, 若= false && width || height > 原始width|height, 这使用原始
	 * @return
	 */
	public final static BufferedImage scaleBufImg(BufferedImage img, int width, int height, boolean include, boolean enlarge){
		int w1=img.getWidth(),h1=img.getHeight();
		double fx0=(double)width/w1,fy0=(double)height/h1;
		// include picks the smaller factor (fit inside), otherwise the larger (cover). For 400x200
		// into 100x100, fx0=0.25 and fy0=0.5, so include gives 100x50 and cover gives 200x100.
		double fx=include?(fx0<fy0?fx0:fy0):(fx0<fy0?fy0:fx0);
		if(!enlarge)fx=fx<1?fx:1;//不允许放大
		return scaleBufImg(img,fx);
	}
	
	/**
	 * 缩放BufferedImage, 使用SCALE_SMOOTH缩放算法
	 * @param img 
	 * @param f 缩放比例
	 */
	public final static BufferedImage scaleBufImg(BufferedImage img,double f){
		// Sizes truncate; a small factor can give 0, which BufferedImage rejects.
		int w=(int)(img.getWidth()*f),h=(int)(img.getHeight()*f);
		Image scaledImage=img.getScaledInstance(w,h,Image.SCALE_SMOOTH);
		// TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so an ARGB or RGB type is
		// chosen by alpha.
		int type=img.getType()!=BufferedImage.TYPE_CUSTOM?img.getType():(img.getColorModel().hasAlpha()?BufferedImage.TYPE_INT_ARGB:BufferedImage.TYPE_INT_RGB);//自定义类型不能新建
		BufferedImage buf=new BufferedImage(w,h,type);
		Graphics2D g=(Graphics2D)buf.getGraphics();
		g.drawImage(scaledImage,0,0,null);
		g.dispose();
		return buf;
	}
	
	/**
	 * @param img
	 * @param f 图像质量
	 * @param path 保存地址
	 */
	public final static void saveBufImgAsJpg(BufferedImage img,float f,String path)throws IOException{
		try(FileOutputStream out=new FileOutputStream(path)){
			saveBufImgAsJpg(img, f, out);
		}
	}
	
	/**
	 * @param img
	 * @param f 图像质量
	 * @param file 保存文件
	 */
	public final static void saveBufImgAsJpg(BufferedImage img,float f,File file)throws IOException{
		try(FileOutputStream out=new FileOutputStream(file)){
			saveBufImgAsJpg(img, f, out);
		}
	}
	
	/**
	 * @param img
	 * @param f 图像质量
	 * @param out 保存路径
	 */
	public final static void saveBufImgAsJpg(BufferedImage img,float f,OutputStream out)throws IOException{
		// Uses the com.sun JPEG codec; quality is expected in 0..1 and baseline is forced. The
		// stream is not closed here.
		JPEGImageEncoder encoder=JPEGCodec.createJPEGEncoder(out);
		JPEGEncodeParam param=encoder.getDefaultJPEGEncodeParam(img);
		param.setQuality(f,true);
		encoder.setJPEGEncodeParam(param);
		encoder.encode(img);
	}
	
	/**
	 * @param img
	 * @param path 保存地址
	 */
	public final static void saveBufImgAsPng(BufferedImage img,String path)throws IOException{
		try(FileOutputStream out=new FileOutputStream(path)){
			saveBufImgAsPng(img,out);
		}
	}
	
	/**
	 * @param img
	 * @param file 保存文件
	 */
	public final static void saveBufImgAsPng(BufferedImage img,File file)throws IOException{
		try(FileOutputStream out=new FileOutputStream(file)){
			saveBufImgAsPng(img,out);
		}
	}
	
	/**
	 * @param img
	 * @param out 保存输出
	 */
	public final static void saveBufImgAsPng(BufferedImage img,OutputStream out)throws IOException{
		ImageIO.write(img, "png", out);
	}
	
	/**
	 * 获得图片宽高
	 */
	public final static Int2 getImageWH(String path)throws IOException{
		return getImageWH(new File(path));
	}

	/**
	 * 获得图片宽高
	 */
	public final static Int2 getImageWH(File file)throws IOException{
		Int2 wh=new Int2();
		getImageWH(file,wh);
		return wh;
	}

	/**
	 * 获得图片宽、高
	 */
	public final static Int2 getImageWH(String path, Int2 wh)throws IOException{
		return getImageWH(new File(path), wh);
	}

	/**
	 * 获得图片宽、高
	 */
	public final static Int2 getImageWH(File file, Int2 wh)throws IOException{
		if(!file.exists())throw new FileNotFoundException(file.getPath());
		if(wh==null)wh=new Int2();
		ImageInputStream iis=ImageIO.createImageInputStream(file);
		try{
			// next() throws NoSuchElementException when no reader recognizes the format. Only the
			// first image's header is read.
			ImageReader reader=ImageIO.getImageReaders(iis).next();
			reader.setInput(iis, true, true);
			wh.x=reader.getWidth(0);
			wh.y=reader.getHeight(0);
		}finally{
			if(iis!=null)iis.close();
		}
		return wh;
	}
	/**
	 * 计算长度非相等部分, 相等部分为ratio
	 * 如:
	 * w:h = 1:2 ==> ratio 2
	 * w:h = 2:1 ==> ratio 1
	 * @param w
	 * @param h
	 * @param ratio
	 * @return
	 */
	public final static Int4 calculateSub(int w,int h,double ratio){
		// A zero width or height returns null.
		if(w==0||h==0)return null;
		Int4 sub=new Int4();
		if(w>h){
			// Crops the centred region along the longer side to shorter/ratio, capped at the
			// longer side. For w=300, h=100, ratio 1, the result is x=100, y=0, z=100, a=100.
			int dh=(int)(h/ratio);
			int hh=w<dh?w:dh;
			sub.x=(w-hh)/2;
			sub.y=0;
			sub.z=hh;
			sub.a=h;
		}else{
			int dw=(int)(w/ratio);
			int ww=h<dw?h:dw;
			sub.x=0;
			sub.y=(h-ww)/2;
			sub.z=w;
			sub.a=ww;
		}
		return sub;
	}
	
	/**
	 * 由比例映射到正常值域
	 */
	public final static void toNormal(Int4 sub,double ratio){
		// The factor makes the longer of z and a equal ratio: z=200, a=100, ratio 50 gives f=0.25.
		double f=sub.z>sub.a?ratio/sub.z:ratio/sub.a;
		sub.mul(f);
	}
	
	/**
	 * 计算映射区域
	 */
	public final static void calculateScale(Int4 int4,double ratio){
		double f=int4.z>int4.a?ratio/int4.z:ratio/int4.a;
		// Same factor as toNormal, but applied only when it shrinks.
		if(f<1)int4.mul(f);
	}
	
	/**
	 * 计算新宽度高度
	 * 
	 * @param w 原始w
	 * @param h 原始h
	 * @param newW 建议width
	 * @param newH 建议height
	 * @param include == true ? 在合适比例下让newW, newH完全包含图像 : 在合适比例下newW, newH里的面积全为图像
	 * @param enlarge 允许自动放大
	 * @return 在x，y返回新宽度，高度。z里返回合适比例
	 */
	public final static Double3 calculateNewWH(int w,int h,int newW,int newH,boolean include,boolean enlarge){
		Double3 double3=new Double3(newW, newH, 1.0);
		// A zero w or h gives Infinity or NaN here, since this is double division.
		double3.x/=w;
		double3.y/=h;
		if(include)double3.z=double3.x<double3.y?double3.x:double3.y;
		else double3.z=double3.x>double3.y?double3.x:double3.y;
		if(!enlarge)double3.z=double3.z<1?double3.z:1;
		// For 400x200 into 100x100 with include, z=0.25, so x=100 and y=50.
		double3.x=w*double3.z;
		double3.y=h*double3.z;
		return double3;
	}
	
	/**
	 * 解码base64模式图片
	 */
	public final static byte[]base64Img(String imgBase64Str)throws IOException{
		// Drops a data-URL prefix up to the first comma. Without a comma, indexOf gives -1, so the
		// whole string is decoded.
		return Base64Coder.decode(imgBase64Str.substring(imgBase64Str.indexOf(',')+1)).toByteArray();
	}
}
