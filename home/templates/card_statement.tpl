ВЫПИСКА ПО КАРТЕ
$df.format($now)
Карта: $pan
#if($account)Счет: $account
#end
#foreach($op in $operations)
$op
#end
#if($balance)Доступный остаток: $balance
#end
Терминал: $terminal  Мерчант: $merchant
RRN: $rrn  STAN: $stan  Код: $auth
