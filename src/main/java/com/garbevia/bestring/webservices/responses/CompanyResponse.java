package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.Company;

/**
 * Response of the company login and of the company refresh, carrying the company with its
 * location groups.
 */
public class CompanyResponse extends FCSResponse<Company> {

}
