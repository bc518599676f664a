/*
 * Holds one value from each of eight enums: Unit and MapType have three choices each, and the
 * other six have two each. An instance made with the implicit constructor has every field null.
 * getDefault is the factory that sets all eight at once. Each field has a plain getter and setter,
 * with no validation.
 */
package com.app.ehang.copter.bean;

/**
 * The app's own flight settings, stored as JSON in the preferences by DataBaseThread.
 */
public class CopterSetting {

	public enum Unit {
		Meter, Kilometer, Foot
	}

	public enum ManualMode {
		Outdoor, Indoor
	}

	public enum GimbalType {
		Triaxial, Biaxial
	}

	public enum GimbalPitch {
		ScrollBar, Glasses
	}

	public enum MapType {
		/**
		 * The constants start with an underscore because a Java identifier cannot begin with a
		 * digit.
		 */
		_2dMap, _3dMap, SatelliteMap
	}

	public enum HorizonType {
		show, hide
	}

	public enum PointingMode {
		On, Off
	}

	public enum PilotLampType {
		On, Off
	}

	private Unit unit;
	private ManualMode manualMode;
	private GimbalType gimbalType;
	private GimbalPitch gimbalPitch;
	private MapType mapType;
	private HorizonType horizonType;
	private PointingMode pointingMode;
	private PilotLampType pilotLampType;

	/**
	 * The settings used before the user has saved any.
	 */
	public static CopterSetting getDefault() {
		// Built with the implicit constructor, so every field is null until set here.
		CopterSetting setting = new CopterSetting();
		setting.unit = Unit.Meter;
		setting.manualMode = ManualMode.Outdoor;
		setting.gimbalType = GimbalType.Biaxial;
		setting.gimbalPitch = GimbalPitch.ScrollBar;
		setting.mapType = MapType._2dMap;
		setting.horizonType = HorizonType.show;
		// Pointing mode starts Off while the pilot lamp starts On.
		setting.pointingMode = PointingMode.Off;
		setting.pilotLampType = PilotLampType.On;
		return setting;
	}

	/**
	 * Returns null on an instance that neither came from getDefault nor had setUnit called; the
	 * same holds for every getter in this class.
	 */
	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public ManualMode getManualMode() {
		return manualMode;
	}

	public void setManualMode(ManualMode manualMode) {
		this.manualMode = manualMode;
	}

	public GimbalType getGimbalType() {
		return gimbalType;
	}

	public void setGimbalType(GimbalType gimbalType) {
		this.gimbalType = gimbalType;
	}

	public GimbalPitch getGimbalPitch() {
		return gimbalPitch;
	}

	public void setGimbalPitch(GimbalPitch gimbalPitch) {
		this.gimbalPitch = gimbalPitch;
	}

	public MapType getMapType() {
		return mapType;
	}

	public void setMapType(MapType mapType) {
		this.mapType = mapType;
	}

	public HorizonType getHorizonType() {
		return horizonType;
	}

	public void setHorizonType(HorizonType horizonType) {
		this.horizonType = horizonType;
	}

	public PointingMode getPointingMode() {
		return pointingMode;
	}

	public void setPointingMode(PointingMode pointingMode) {
		this.pointingMode = pointingMode;
	}

	public PilotLampType getPilotLampType() {
		return pilotLampType;
	}

	public void setPilotLampType(PilotLampType pilotLampType) {
		this.pilotLampType = pilotLampType;
	}
}
