/*
 * Empty base type that AdverticumResponseEntity extends; it declares no members.
 */
package hu.dravatec.cmadvertisement.entities;

public class Entity {
}
