/*
 * Declares six plain constants with no fields or methods.
 */
package ru.zenrenix.taxi064;

enum TariffAccessEnum {
	Always, FreeOrdersParking, AfterAtPlace, AfterInCar, Never, AfterAccepted;
}
