/*
 * Holds the hit zones for every page of a catalog in memory and picks out those for the pages the
 * spread model shows. onIntent starts a thread that loads enrichments, clickable articles and hit
 * zones page by page into the shared list while holding its lock. Because of that lock,
 * getHitZones(int) waits until loading ends. getArticleZone looks up the article whose ref id
 * matches a zone.
 */
package com.velrotor.reader.model.spread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ZoneHandler implements Model {

	private static final String TAG = ZoneHandler.class.toString();
	/**
	 * Guarded by its own monitor; the loader thread holds it for the whole load.
	 */
	private final List<Zone> hitZones = new ArrayList<Zone>();
	private Context context;
	private SpreadModel spreadModel;

	public ZoneHandler(Context context, SpreadModel spreadModel) {
		this.context = context;
		this.spreadModel = spreadModel;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		/** do nothing */
	}

	@Override
	public void onDestroy() {
		context = null;
		spreadModel = null;
		hitZones.clear();
	}

	@Override
	public void onIntent(Intent intent, Bundle savedInstanceState) {
		// Needs the catalog already set on the spread model; SpreadModel.onIntent sets it before
		// calling this.
		new Thread(new GetZonesFromDatabase(this, spreadModel.getCatalogID())).start();
	}

	@Override
	public boolean onPageFlip(Direction direction) {
		/** do nothing */
		return false;
	}

	// ***************************************************
	// Methods used by the rest of the model
	// ***************************************************

	public List<Zone> getHitZones() {
		// With the spread at page 4 showing two pages, zones for pages 4 and 5 are collected.
		int numberOfPagesToShow = spreadModel.getNumberOfPagesToShow();
		int currentPage = spreadModel.getCurrentPageNumber();
		List<Zone> zones = new ArrayList<Zone>();
		for (int i = 0; i < numberOfPagesToShow; i++) {
			int page = currentPage + i;
			zones.addAll(getHitZones(page));
		}
		return zones;
	}

	public List<Zone> getHitZones(int page) {
		List<Zone> zones = new ArrayList<Zone>();
		synchronized (hitZones) {
			for (Zone zone : hitZones) {
				if (zone.getPage() == page) {
					zones.add(zone);
				}
			}
		}
		return zones;
	}

	// ***************************************************
	// Get article on zone
	// ***************************************************
	public Article getArticleZone(HitZone zone) {
		CatalogID catalogID = spreadModel.getCatalogID();
		// Quotes in the ref id are doubled so the SQL literal stays intact
		String selection = "refid = '" + String.valueOf(zone.getRefID()).replace("'", "''") + "'";
		DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
		List<Article> articles = databaseHelper.getArticles(catalogID, selection);
		// Only the first matching article is used, and null is returned when none match.
		return !articles.isEmpty() ? articles.get(0) : null;
	}

	private static class GetZonesFromDatabase implements Runnable {

		private final SoftReference<ZoneHandler> zoneHandlerSoftReference;
		private final CatalogID catalogID;

		public GetZonesFromDatabase(ZoneHandler zoneHandler, CatalogID catalogID) {
			zoneHandlerSoftReference = new SoftReference<ZoneHandler>(zoneHandler);
			this.catalogID = catalogID;
		}

		@Override
		public void run() {
			ZoneHandler zoneHandler = zoneHandlerSoftReference.get();
			if (zoneHandler != null) {
				synchronized (zoneHandler.hitZones) {
					DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(zoneHandler.context);
					// Makes three queries for each page from 1 to getPages(), appending every
					// result to the one shared list.
					for (int page = 1; page <= catalogID.getPages(); page++) {
						String selection = "page = " + page;
						zoneHandler.hitZones.addAll(databaseHelper.getEnrichments(catalogID, page));
						zoneHandler.hitZones.addAll(databaseHelper.getClickableArticles(catalogID, selection));
						zoneHandler.hitZones.addAll(databaseHelper.getHitZones(catalogID, page));
					}
				}
			}
		}

	}

}
