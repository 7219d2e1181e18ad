create table Customer(id int primary key, name varchar(20), age int);
create table Orders(id int primary key, amount decimal(10, 2), customer_id int);
create table Item(id int primary key, name varchar(20), order_id int);
create table Address(id int primary key, city varchar(20), customer_id int);
insert into Customer values (1, 'Ann', 30), (2, 'Bob', 40), (3, 'Al', 50);
insert into Orders values (1, 10.00, 1), (2, 25.00, 1), (3, 7.00, 2), (4, 5.00, null);
insert into Item values (1, 'pen', 1), (2, 'ink', 1), (3, 'cap', 3);
insert into Address values (1, 'Oslo', 1), (2, 'Rome', 1), (3, 'Kyiv', 2);
