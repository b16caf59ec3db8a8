package com.ralsarix.util;

public class DeviceConsts
{
	public static final int WORK_RATE_SPL = 512;
	public static final int WORK_RATE_RTA = 44100;
	public static final int FOURIE_CHUNK_SPL = 512;   // период для быстрого преобразования фурье при получении SPL
	public static final int FOURIE_CHUNK_RTA = 16384; // период для быстрого преобразования фурье при получении FFT
	/**
	 * Rate divided by FFT length. For RTA, 44100 / 16384 ≈ 2.69; for SPL, 512 / 512 = 1.
	 */
	public static final float WORK_RATE_DIV_CHUNK_SPL = WORK_RATE_SPL/(float) FOURIE_CHUNK_SPL;
	public static final float WORK_RATE_DIV_CHUNK_RTA = WORK_RATE_RTA/(float) FOURIE_CHUNK_RTA;

	/**
	 * Holds a single zero until Common.actualizeCorrections replaces it.
	 */
	public static float[] AMP_CORRECTORS_BY_FREQ = new float[]{0};
}
