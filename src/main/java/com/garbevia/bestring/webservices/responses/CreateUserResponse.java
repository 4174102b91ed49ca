package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.User;

/**
 * Response of the user creation call, carrying the created user.
 */
public class CreateUserResponse extends FCSResponse<User> {

}
