package ru.melnonor.tracker;

import java.util.Arrays;

class RLE {
	/**
	 * Length of the run of bytes equal to data[pos], at least 1.
	 */
	private static int findSame(byte[] data, int pos)
	{
		byte refval = data[pos];
		int count = 0;

		for(int i=pos; i<data.length; i++)
			if(refval == data[i]) count++;
			else break;

		return count;
	}

	/**
	 * Number of bytes from pos before the first repeated pair begins, at least 1. For {1,2,3,3} it
	 * gives 2.
	 */
	private static int findDifferent(byte[] data, int pos)
	{
		int count = 1;

		for(int i=pos+1; i<data.length; i++)
			if(data[i-1] == data[i]) {
				count--;
				break;
			}
			else
				count++;

		if(count == 0) count = 1;

		return count;
	}

	/**
	 * Output is a count byte and one value for a run, or a negative count followed by the literal
	 * bytes. Counts are stored as a single byte, so each run or literal is cut at 127. The
	 * destination is sized at twice the input length for the worst case.
	 */
	static byte[] encode(byte[] data)
	{
		int sdc;
		int ddc, dp = 0;
		byte[] dest = new byte[data.length*2];

		for(sdc=0; sdc<data.length; )
		{
			int len1 = Math.min(findSame(data, sdc), 127);
			int len2 = Math.min(findDifferent(data, sdc), 127);

			if(len1 > len2) {
				dest[dp++] = (byte) len1;
				dest[dp++] = data[sdc];
				sdc += len1;
			}
			else {
				dest[dp++] = ((byte)-len2);
				for(ddc = sdc; ddc<sdc+len2; dp++, ddc++)
					dest[dp] = data[ddc];
				sdc += len2;
			}
		}

		return Arrays.copyOfRange(dest, 0, dp);
	 }
}
