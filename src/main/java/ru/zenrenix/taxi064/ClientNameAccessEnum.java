package ru.zenrenix.taxi064;

enum ClientNameAccessEnum {

    // Показывать клиента сразу
    Always,
    //Показаывть клиента только для своих заказов с парковки
    FreeOrdersParking,
    // Показывать клиента после нажатия Приму на заказе
    AfterAtPlace,
    // Показывать клиента после нажатия Посадил на заказе
    AfterInCar,
    // Не показывать клиента
    Never,
    /**
     * Показывать клиента после нажатия "Принять" на заказе
     */
    AfterAccepted

}
