/*
 * Simple value holder for a person's name and surname.
 */
package com.company.didi.model

data class User(val name: String, val surname: String)
