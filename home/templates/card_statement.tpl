ВЫПИСКА ПО КАРТЕ
$df.format($now)
Карта: $pan
#if($account)Счет: $account
#end
#foreach($op in $operations)
$op.date $sf.format($op.amount) $op.description
#end
#if($balance)Доступный остаток: $sf.format($balance.value)
#end
Терминал: $terminal  Мерчант: $merchant
RRN: $rrn  STAN: $stan  Код: $auth
