/*
 * Loads 3D models from a folder and places them on the map once loading finishes. Each .g3dj or
 * .g3db file with a readable ".info" JSON sidecar gets an entry in mModelsData and is queued in
 * the AssetManager. The tile-loader hook drops map elements that match every "skip" rule of any
 * entry. While loading is true, each map event advances the asset manager. After every entry has
 * its Model, each entry gets a SharedModel at its "lat"/"lon", which is added to the renderer's
 * instance list.
 */
package com.cyrotia.audioguide.vtm;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Model;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.oscim.core.MapElement;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.bucket.RenderBuckets;

public class GdxModelLayer extends Layer implements Map.UpdateListener {

	private VectorTileLayer mTileLayer;
	private String loadFolder = null;
	public AssetManager assets;
	public boolean loading;
	private final static String TAG = "GdxModelLayer";
	private GdxModelRenderer g3d;

	public GdxModelLayer(Map map, VectorTileLayer tileLayer, String loadFolder) {
		super(map);
		this.loadFolder = loadFolder;
		assets = new AssetManager();
		loadModels(loadFolder, assets);
		tileLayer.addHook(new VectorTileLayer.TileLoaderProcessHook() {
			// Skips an element when all "skip" rules of a model match its tags
			@Override
			public boolean process(MapTile tile, RenderBuckets buckets, MapElement element) {
				// An element is dropped if every rule of at least one model's list matches it, so
				// the first such model returns true. A rule whose tag the element lacks does not
				// count. Example: rules {tag:building,val:yes} and {tag:name,val:Tow*} against
				// building=yes, name=Tower A give skipCounter 2, which equals the list size, so
				// the element is skipped.
				for (String key : mModelsData.keySet()) {
					ModelDataPack info = mModelsData.get(key);
					if (info.tmap == null) continue;
					if (info.tmap.containsKey("skip")) {
						ArrayList<LinkedTreeMap> skipList = (ArrayList<LinkedTreeMap>) info.tmap.get("skip");
						
						if (skipList != null && skipList.size() > 0) {
							int skipCounter = 0;
							for (LinkedTreeMap skipCheck : skipList) {
								String tag = (String) skipCheck.get("tag");
								String val = (String) skipCheck.get("val");
								String tagValue = element.tags.getValue(tag);
								if (tagValue != null) {									
									String tvalLower = val.toLowerCase();
									// A trailing '*' means prefix matching
									if (val.endsWith("*")) {
										// The '*' is cut off and both sides are lowercased, so
										// "Tow*" matches "tower" or "TOWN" by the prefix "tow".
										if (tagValue.toLowerCase().startsWith(tvalLower.substring(0, val.length()-1))) {
											skipCounter++;
										}
									} else if (tagValue.equalsIgnoreCase(val)) {
										skipCounter++;
									}
								}
							}
							if (skipCounter == skipList.size()) {
								return true;
							}
						}
					}
				}
				return false;
			}

			@Override
			public void complete(MapTile tile, boolean success) {
				
			}			
		});
		this.mTileLayer = tileLayer;
		// The renderer is assigned to the layer's mRenderer so it draws. The g3d reference is kept
		// so onMapEvent can add instances to it.
		g3d = new GdxModelRenderer(mMap);
		mRenderer = g3d;
		// Setting loading to true makes onMapEvent poll the asset manager until doneLoading clears
		// it.
		loading = true;
	}

	private void loadModels(String loadFolder, AssetManager assets) {
		File loadFolderF = new File(loadFolder);
		// Without a directory nothing is queued and mModelsData stays empty. Loading then ends on
		// the first completed update, and no instances are placed.
		if (!loadFolderF.isDirectory()) return;
		Gson gson = new Gson();
		for (String model : loadFolderF.list()) {
			if (model.endsWith(".g3dj") || model.endsWith(".g3db")) {
				// Both accepted extensions are 5 characters, so "tower.g3db" gives the name
				// "tower".
				String modelName = model.substring(0, model.length()-5);
				ModelDataPack info = new ModelDataPack();
				info.name = modelName;
				File modelFile = new File(loadFolderF, model);
				info.path = modelFile.getAbsolutePath().replace('\\', '/');
				// The sidecar name keeps the full file name, for example "tower.g3db.info".
				File infoFile = new File(loadFolderF, model + ".info");				
				try {
					// A missing or unparseable sidecar skips the model entirely: it is neither
					// stored nor queued.
					info.tmap = (LinkedTreeMap) gson.fromJson(new JsonReader(new FileReader(infoFile)), Object.class);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				mModelsData.put(info.name, info);
				// This only queues the asset. The actual loading happens across later
				// assets.update() calls in onMapEvent.
				assets.load(info.path, Model.class);
				log("load model: " + model + " : " + info.path);
			}
		}
	}
	
	// Logging is disabled
	private void log(String s) {
	}

	public java.util.Map<String, ModelDataPack> mModelsData = new HashMap<String, ModelDataPack>();
	
	public class ModelDataPack {
		public String name;
		public String path;
		public LinkedTreeMap tmap;
		public Model model;
	}
	
	/**
	 * Resolves the Model for each entry that lacks one. Loading is cleared only when every entry
	 * has one. If assets.get throws, loading stays true and the next event tries again.
	 */
	private void doneLoading() {
		log("doneLoading " + loading);
		int inst = 0;
		for (String key : mModelsData.keySet()) {
			ModelDataPack info = mModelsData.get(key);
			if (info.model == null) {
				try {
					info.model = assets.get(info.path, Model.class);
					for (int i=0; i<info.model.nodes.size; i++) {
						log("model  :: " + info.model.nodes.get(i).scale);
					}
					log("model  :: " + key);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
			}
			inst ++;
		}

		if (mModelsData.size() == inst) {
			loading = false;
		}
	}

	@Override
	public void onMapEvent(Event e, MapPosition mapPosition) {
		if (loading) {
			// update() advances the queued loads and returns true once all of them have finished.
			boolean doneLoading = assets.update();
			if (doneLoading) {
				doneLoading();
				if (mModelsData.size() > 0 && !loading) {
					for (String key : mModelsData.keySet()) {
						ModelDataPack info = mModelsData.get(key);
						SharedModel gltfm = new SharedModel(info.model);
						// toString() is used before parsing, so both a JSON number and a numeric
						// string are accepted.
						double lat = Double.parseDouble(info.tmap.get("lat").toString());
						double lon = Double.parseDouble(info.tmap.get("lon").toString());
						// The Mercator helpers return world coordinates normalized to 0..1.
						double ly = MercatorProjection.latitudeToY(lat);
						double lx = MercatorProjection.longitudeToX(lon);
						// The scale grows with zoom; at zoom 16 it is 65536 / 490000 ≈ 0.134.
						float scale = (float)(1 << mapPosition.getZoomLevel()) / 490000;
						// The offset from the map center is converted to pixels as (lx - x) *
						// Tile.SIZE * 2^zoom. It uses the position and integer zoom at the moment
						// loading completes.
						gltfm.transform.setToTranslationAndScaling((float)((lx - mapPosition.x) * (Tile.SIZE << mapPosition.getZoomLevel())), (float)((ly-mapPosition.y) * (Tile.SIZE << mapPosition.getZoomLevel())), 0f, scale, scale, scale);

						g3d.instances.add(gltfm);
					}
				}
			}
		}
	}

}
