/*
 * Holds a firmware's settings as a bean tree: a firmware category and a list of salvos, each with
 * a shot count and a list of data blocks, each with a sample count and image and peak switches.
 * addSettingsWords flattens that tree into integer words whose names carry the salvo and data
 * indices. Every count it writes comes from a list size, so no separate count can drift from the
 * lists.
 */
package fr.m2m.hal.settings.data.implementations.full;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings of a firmware, a Java bean read and written with XMLDecoder and XMLEncoder.
 */
public class FullSettingsData implements IFullSettingsData
{
	/**
	 * One salvo: its shot count and the data blocks it carries, which addSettingsWords reads
	 * through getDatas.
	 */
	public static class Salvo
	{
		public int getShotCount()
		{
			return shotCount;
		}

		public void setShotCount(int shotCount)
		{
			this.shotCount = shotCount;
		}

		public List<Data> getDatas()
		{
			return datas;
		}

		public void setDatas(List<Data> datas)
		{
			this.datas = datas;
		}

		// =========================================================================================
		// =================================== [PRIVATE AREA] ======================================
		// =========================================================================================
		private int shotCount;
		/**
		 * Starts as an empty list, so a new Salvo flattens with dataCount 0.
		 */
		private List<Data> datas = new ArrayList<>();
	}

	/**
	 * One data block of a salvo; its two booleans are packed into a single flags word.
	 */
	public static class Data
	{
		public int getSampleCount()
		{
			return sampleCount;
		}

		public void setSampleCount(int sampleCount)
		{
			this.sampleCount = sampleCount;
		}

		public boolean isImageData()
		{
			return imageData;
		}

		public void setImageData(boolean imageData)
		{
			this.imageData = imageData;
		}

		public boolean isPeakData()
		{
			return peakData;
		}

		public void setPeakData(boolean peakData)
		{
			this.peakData = peakData;
		}

		// =========================================================================================
		// =================================== [PRIVATE AREA] ======================================
		// =========================================================================================
		private int sampleCount;
		private boolean imageData;
		private boolean peakData;
	}

	@Override
	public EnumFirmwareCategory getFirmwareCategory()
	{
		return firmwareCategory;
	}

	public void setFirmwareCategory(EnumFirmwareCategory firmwareCategory)
	{
		this.firmwareCategory = firmwareCategory;
	}

	public List<Salvo> getSalvos()
	{
		return salvos;
	}

	public void setSalvos(List<Salvo> salvos)
	{
		this.salvos = salvos;
	}

	@Override
	public void addSettingsWords(Map<String, Integer> words)
	{
		// Map.put replaces an earlier value under the same key, so calling this twice on one map
		// leaves one copy of each word.
		words.put("salvoCount", salvos.size());
		for(int salvoId=0;salvoId<salvos.size();salvoId++)
		{
			Salvo salvo = salvos.get(salvoId);
			// Keys carry the position in the list, e.g. salvo[0].shotCount for the first salvo, so
			// reordering the list renames the words.
			words.put("salvo[" + salvoId + "].shotCount", salvo.getShotCount());
			words.put("salvo[" + salvoId + "].dataCount", salvo.getDatas().size());
			for(int dataId=0;dataId<salvo.getDatas().size();dataId++)
			{
				Data data = salvo.getDatas().get(dataId);
				words.put("salvo[" + salvoId + "].data[" + dataId + "].sampleCount", data.getSampleCount());
				// Image is bit 1 and peak is bit 2: image only gives 1, peak only 2, both 3,
				// neither 0; e.g. salvo 1, data 0 with both set puts salvo[1].data[0].flags = 3.
				words.put("salvo[" + salvoId + "].data[" + dataId + "].flags", (data.isImageData() ? 1 : 0) | (data.isPeakData() ? 2 : 0));
			}
		}
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private EnumFirmwareCategory firmwareCategory;
	private List<Salvo> salvos = new ArrayList<>();
}
