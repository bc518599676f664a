package com.app.ehang.copter.map;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 坐标偏移表: a grid of longitude/latitude offsets, read from a text file. The first line holds
 * "lon0 lat0 step cols rows" (degrees); then one line per grid row, from lat0 northwards, of cols
 * "dlon,dlat" pairs in millionths of a degree, from lon0 eastwards. A point inside the grid is moved
 * by the offset interpolated between its four grid corners; a point outside keeps its place.
 */
public class ChinaOffsetMap {

    private final double lon0;
    private final double lat0;
    private final double step;
    private final int cols;
    private final int rows;
    private final int[] dLon;
    private final int[] dLat;

    public ChinaOffsetMap(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String[] head = reader.readLine().trim().split("\\s+");
            lon0 = Double.parseDouble(head[0]);
            lat0 = Double.parseDouble(head[1]);
            step = Double.parseDouble(head[2]);
            cols = Integer.parseInt(head[3]);
            rows = Integer.parseInt(head[4]);
            dLon = new int[cols * rows];
            dLat = new int[cols * rows];
            for (int r = 0; r < rows; r++) {
                String line = reader.readLine();
                String[] cells = line == null ? new String[0] : line.trim().split("\\s+");
                if (cells.length != cols) {
                    throw new IOException(file + ": row " + r + " holds " + cells.length + " cells, not " + cols);
                }
                for (int c = 0; c < cols; c++) {
                    String[] pair = cells[c].split(",");
                    dLon[r * cols + c] = Integer.parseInt(pair[0]);
                    dLat[r * cols + c] = Integer.parseInt(pair[1]);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException(file + ": not an offset grid", e);
        } finally {
            reader.close();
        }
    }

    /**
     * Writes the moved point to lonlat: longitude to lonlat[0], latitude to lonlat[1].
     */
    public void GetLonLatAfterOffset(double lon, double lat, double[] lonlat) {
        double x = (lon - lon0) / step;
        double y = (lat - lat0) / step;
        if (x < 0 || y < 0 || x > cols - 1 || y > rows - 1) {
            lonlat[0] = lon;
            lonlat[1] = lat;
            return;
        }
        int c = Math.min((int) x, cols - 2);
        int r = Math.min((int) y, rows - 2);
        double fx = x - c;
        double fy = y - r;
        lonlat[0] = lon + interpolate(dLon, c, r, fx, fy) / 1e6;
        lonlat[1] = lat + interpolate(dLat, c, r, fx, fy) / 1e6;
    }

    private double interpolate(int[] grid, int c, int r, double fx, double fy) {
        int i = r * cols + c;
        double south = grid[i] * (1 - fx) + grid[i + 1] * fx;
        double north = grid[i + cols] * (1 - fx) + grid[i + cols + 1] * fx;
        return south * (1 - fy) + north * fy;
    }
}
