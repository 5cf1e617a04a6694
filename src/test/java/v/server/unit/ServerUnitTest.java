/*
 * Round-trips three invitation-code encoders over boundary ids and two seeds. It scales and saves
 * images through ImageHandler in PNG and JPEG, including one with an unusual 16-bit colour model.
 * It also checks that SysStatusInfo reports figures matching the running JVM.
 */
package v.server.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import v.common.number.Int2;

class ServerUnitTest {
	@Test
	void invitationCodesDecodeToTheirIdPerSeed() {
		// 35 and 36 straddle a base-36 digit rollover. 0xFFFFFFFFL casts to the int -1, so the
		// 7-character code also sees a negative input.
		long[] ids = {0, 1, 2, 35, 36, 1000, 123456789, Integer.MAX_VALUE, 0xFFFFFFFFL};
		for (int seed : new int[] {7, 20261210}) {
			InvitationCode code7 = new InvitationCode(seed);
			InvitationCode8 code8 = new InvitationCode8(seed);
			Invitation62Code8 code62 = new Invitation62Code8(seed);
			for (long id : ids) {
				String s7 = code7.encode((int) id);
				assertTrue(s7.matches("[0-9a-z]{7}"), s7);
				assertEquals((int) id, code7.decode(s7));
				// Negative ids must round-trip too; for the largest entry this encodes 1 after the
				// cast and negation.
				assertEquals(-(int) id, code7.decode(code7.encode(-(int) id)));

				// Fills the low 4 bits, so the largest entry becomes 0xFFFFFFFF * 16 + 15 = 2^36 -
				// 1, which must still fit eight base-36 characters.
				long big = id * 16 + 15;
				String s8 = code8.encode(big);
				assertTrue(s8.matches("[0-9a-z]{8}"), s8);
				assertEquals(big, code8.decode(s8));

				// Fills the low 12 bits, giving up to 2^44 - 1 for the base-62 code.
				long bigger = id * 4096 + 4095;
				String s62 = code62.encode(bigger);
				assertTrue(s62.matches("[0-9a-zA-Z]{8}"), s62);
				assertEquals(bigger, code62.decode(s62));
			}
			assertEquals(InvitationCode8.MAX_VALUE, code8.decode(code8.encode(InvitationCode8.MAX_VALUE)));
			assertEquals(Invitation62Code8.MAX_VALUE, code62.decode(code62.encode(Invitation62Code8.MAX_VALUE)));
		}
		// The same id under different seeds must give different codes.
		assertNotEquals(new InvitationCode(1).encode(99), new InvitationCode(2).encode(99));
	}

	@Test
	void imagesAreScaledAndSavedAsPngAndJpeg(@TempDir Path dir) throws Exception {
		BufferedImage image = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
		// A colour gradient gives JPEG quality something to compress, so the two quality settings
		// produce different sizes.
		for (int x = 0; x < 80; x++) for (int y = 0; y < 40; y++) image.setRGB(x, y, new Color(x * 3, y * 6, 128).getRGB());
		File source = dir.resolve("source.png").toFile();
		ImageIO.write(image, "png", source);

		Int2 wh = new Int2();
		ImageHandler handler = new ImageHandler(source).readInMemory().getWidthHeight(wh);
		assertEquals(80, wh.x);
		assertEquals(40, wh.y);
		File png = dir.resolve("half.png").toFile();
		handler.scaleImage(0.5).saveAsPng(png);
		BufferedImage half = ImageIO.read(png);
		assertEquals(40, half.getWidth());
		assertEquals(20, half.getHeight());

		ByteArrayOutputStream best = new ByteArrayOutputStream(), worst = new ByteArrayOutputStream();
		// Fitting 80 by 40 into 200 by 200 with enlargement scales by 2.5, giving 200 by 100. The
		// same handler then writes twice, once at each quality.
		handler.scaleImage(200, 200, true, true).saveAsJpg(best, 1.0f).saveAsJpg(worst, 0.05f);
		BufferedImage jpg = ImageIO.read(new ByteArrayInputStream(best.toByteArray()));
		assertEquals(200, jpg.getWidth());
		assertEquals(100, jpg.getHeight());
		// Every JPEG stream starts with the bytes FF D8.
		assertEquals(0xFF, best.toByteArray()[0] & 0xFF);
		assertEquals(0xD8, best.toByteArray()[1] & 0xFF);
		assertTrue(worst.size() < best.size(), "quality is not applied");

		// A 16-bit-per-channel colour model with alpha has no predefined BufferedImage type, and
		// scaling must still work: 8 wide becomes 4.
		ColorModel deep = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_USHORT);
		File custom = dir.resolve("deep.png").toFile();
		ImageIO.write(new BufferedImage(deep, deep.createCompatibleWritableRaster(8, 4), false, null), "png", custom);
		new ImageHandler(custom).readInMemory().scaleImage(0.5).getWidthHeight(wh);
		assertEquals(4, wh.x);
	}

	@Test
	void systemStatusDescribesThisProcess() {
		SysStatusInfo info = SysStatusInfo.getStatus();
		assertEquals(System.getProperty("os.name"), info.getOsName());
		assertEquals(Runtime.getRuntime().availableProcessors(), info.getProcessNum());
		assertTrue(info.getThreadCount() > 0);
		assertTrue(info.getUsingJvmMemory() > 0 && info.getUsingJvmMemory() <= info.getTotalJvmMemory());
		assertTrue(info.getTotalPhysicalMemory() > 0);
		// Each call builds a fresh snapshot instead of returning a cached one.
		assertNotSame(info, SysStatusInfo.getStatus());
	}
}
