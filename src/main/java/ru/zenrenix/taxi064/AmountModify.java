package ru.zenrenix.taxi064;

enum AmountModify {

    // Можно изменить всегда
    Always,
    // Можно изменить если в ТМ сумма не загружена
    IfZero,
    // Никогда нельзя изменть сумму со счетчика
    Never

}
