// Stand-in for the Baidu map SDK's MapPoi: the type of a clicked map point of interest. The
// stand-in map has no points of interest, so none is ever made.
package com.baidu.mapapi.map;

public class MapPoi {
}
