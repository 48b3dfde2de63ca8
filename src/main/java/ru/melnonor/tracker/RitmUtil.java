/*
 * Static helpers for a tracker. They check network reachability by pinging a fixed host, sleep,
 * transpose byte matrices, hand out persistent sequence numbers, convert values (BCD, signal
 * percent, dotted address text) and compute a CRC-16. The Append* methods each return a longer
 * copy of the buffer, with the new field written at its tail through IntToBuf, StringToBuf or
 * BufToBuf. BufToInt and BufToString read those same little-endian and zero-terminated layouts
 * back.
 */
package ru.melnonor.tracker;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class RitmUtil
{
static boolean isConnectedToInternet()
{
	Runtime runtime = Runtime.getRuntime();
	try
	{
		// Sends one ping packet and blocks until the process ends; only exit code 0, meaning a
		// reply came back, counts as connected.
		Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
		int mExitValue = mIpAddrProcess.waitFor();
		mIpAddrProcess.destroy();
		if(mExitValue==0)
			return true;
	}
	catch (IOException e)
	{
		Dbg.w(Tag.TAG, e.getLocalizedMessage());
	}
	catch (InterruptedException e)
	{
		Dbg.w(Tag.TAG, e.getLocalizedMessage());
	}

	return false;
}

static boolean Sleep(int ms)
{
	try
	{
		TimeUnit.MILLISECONDS.sleep(ms);
	}
	catch (InterruptedException ie)
	{
		Dbg.v(Tag.TAG, "Sleep "+ms+"ms - interrupted");
		return false;
	}
	return true;
}

static byte[] MatrixTranspose(byte[] bArr, int h, int w)
{
	byte[] tArr = new byte[bArr.length];
	for (int y = 0; y < h; y++)
	{
		for (int x = 0; x < w; x++)
		{
			// The source is read column-major and written row-major; with h=2 and w=3, source
			// index 1 (y=1, x=0) lands at index 3.
			tArr[y*w+x] = bArr[y+x*h];
		}
	}
	return tArr;
}

static int GetHistoryUID()
{
	// Returns the stored counter, or 1 on the first call, and saves the next value, so calls yield
	// 1, 2, 3 across restarts.
	int id = AppSettings.getIntPref("CURRENT_UID", 1);
	AppSettings.setIntPref("CURRENT_UID", id+1);
	return id;
}

static int BCD2(int x)
{
	// Packs the last two decimal digits into nibbles: 47 gives 0x47, and 123 gives 0x23.
	return ((x/10)%10*16)|(x%10);
}

static int RssiToPercent(int rssi)
{
	// Clamps the signal to -90..-30 dBm, then maps it linearly to 0..100; -60 gives 30*5/3 = 50.
	if(rssi>-30)
		rssi=-30;
	else if(rssi<-90)
		rssi=-90;
	return (rssi+90)*5/3;
}

static String InetAddrIntToStr(int iip)
{
	int p0 = iip&0xff; iip = iip>>8;
	int p1 = iip&0xff; iip = iip>>8;
	int p2 = iip&0xff; iip = iip>>8;
	int p3 = iip&0xff;

	return p0+"."+p1+"."+p2+"."+p3;
}

static byte[] AppendBufferInt(byte[] buf, int value, int sizeOfValue)
{
	// The copy is zero-padded by sizeOfValue bytes, and the value fills that tail low byte first.
	byte[] nbuf = Arrays.copyOf(buf, buf.length+sizeOfValue);
	IntToBuf(value, nbuf, nbuf.length-sizeOfValue, sizeOfValue);
	return nbuf;
}

/**
 * Writes at most maxSize-1 characters plus a terminating zero byte; this assumes one byte per
 * character in the default charset. A null string, which a phone without a radio or SIM gives,
 * is written empty.
 */
static byte[] AppendBufferString(byte[] buf, String s, int maxSize)
{
	if(s == null)
		s = "";
	if(s.length()>(maxSize-1))		// buffer size limitation !!!
		s = s.substring(0, maxSize-1);

	// One extra byte holds the terminating zero.
	byte[] nbuf = Arrays.copyOf(buf, buf.length+s.length()+1);
	StringToBuf(s, nbuf, nbuf.length-s.length()-1);
	return nbuf;
}

static byte[] AppendBufferBuffer(byte[] buf, byte[] s)
{
	byte[] nbuf = Arrays.copyOf(buf, buf.length+s.length);
	BufToBuf(s, nbuf, nbuf.length-s.length);
	return nbuf;
}

static void IntToBuf(int value, byte[] buf, int offs, int size)
{
	for(int i=0; i<size; i++)
	{
		// Little-endian: 0x1234 with size 2 writes 0x34 then 0x12; for sizes above 4 the
		// arithmetic shift fills with the sign.
		buf[offs+i] = (byte)value;
		value = value>>8;
	}
}

static private void BufToBuf(byte[] src, byte[] dst, int offs)
{
	System.arraycopy(src, 0, dst, offs, src.length);
}

static private void StringToBuf(String str, byte[] buf, int offs)
{
	// Copies str.length() bytes, which matches the string only for single-byte characters.
	System.arraycopy(str.getBytes(), 0, buf, offs, str.length());
	buf[offs+str.length()]=0;
}

static int BufToInt(byte[] buf, int offs, int size)
{
	int value = 0;
	// Reassembles from the last byte down, so a size of 4 can yield a negative int.
	for(int i=size-1; i>=0; i--)
		value = (value<<8) | (buf[offs+i]&0xff);
	return value;
}

/**
 * Appends each byte as a character, one per byte, stopping after the first zero byte, which is
 * included.
 */
static String BufToString(byte[] buf, int offs, int size)
{
	String str = "";
	for(int i=0; i<size; i++, offs++)
	{
		str += (char)(buf[offs]&0xff);
		if(buf[offs]==0)
			break;
	}
	return str;
}

//--- crc -------------------------------------------------------------------------
static int Crc16(byte[] buf, int size)
{
	int	i,j;
	// Start value 0xFFFF with reflected polynomial 0xA001 and no final XOR gives the Modbus CRC-16
	// over the first size bytes.
	int crc = 0xFFFF;
	for (j=0; j<size; j++)
	{
		crc ^= buf[j]&0xff;
		for (i=0; i<8; i++)
		{
			int f = crc&1; crc = crc>>1;
			if(f==1) crc ^= 0xA001;
		}
	}
	crc = crc&0xffff;

	return crc;
}

}
