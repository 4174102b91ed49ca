package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.Location;

import java.util.List;

/**
 * Response of the locations sync, carrying the locations of one location group.
 */
public class LocationsResponse extends FCSResponse<List<Location>> {

}
