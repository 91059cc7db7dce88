package com.dravonex.spencommand;

/**
 * Process-wide flags and the drawing types.
 */
public final class AppConfig
{
	/**
	 * Set once root has been granted to the app.
	 */
	static volatile boolean rootGranted = false;
	/**
	 * Unlocks the device slot lists and the multi-device mode of the settings.
	 */
	static volatile boolean advancedFeaturesEnabled = false;
	/**
	 * A system dimension read by DisplayUtils.refreshDisplayInfo; windows are shifted down by it.
	 */
	static volatile int internalDimensionPx = 0;
	/**
	 * Read by PrefsStore.ensureReady.
	 */
	static volatile boolean readyFlag = false;

	/**
	 * Canvas types of the drawing type setting; value is the entry's index in R.array.drawingTypes.
	 */
	enum RenderMode
	{
		SOFTWARE(0), HARDWARE_ASYNC(1), SURFACEVIEW(2), TEXTUREVIEW(3);

		final int value;

		RenderMode(int value)
		{
			this.value = value;
		}

		int getValue()
		{
			return value;
		}

		/**
		 * Unknown values give SOFTWARE, which needs no special canvas.
		 */
		static RenderMode fromValue(int value)
		{
			for (RenderMode mode : values()) {
				if (mode.value == value)
					return mode;
			}
			return SOFTWARE;
		}
	}

	/**
	 * Group type of a code group in a device profile: a number, or 0 when the attribute is absent.
	 */
	static int parseType(String type)
	{
		return type == null ? 0 : Integer.parseInt(type.trim());
	}
}
