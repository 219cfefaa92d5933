БАЛАНС КАРТЫ
Карта: $!data.pan
#if($data.account)Счет: $data.account
#end
Баланс: $!data.balance
Овердрафт: $!data.overdraft
Доступно: $!data.total
Валюта: $!data.currency
Терминал: $!data.terminal  Мерчант: $!data.merchant
RRN: $!data.rrn  STAN: $!data.stan  Код: $!data.auth
