# Stand-in for maxframe.dataframe: a DataFrame is a SQL query; execute() runs it on the MaxCompute
# stand-in and fetch() gives the rows, printed as a plain table.
from maxframe.session import default_session


class DataFrame:
    def __init__(self, sql, columns=None, rows=None):
        self.sql = sql
        self.columns = columns
        self.rows = rows

    def head(self, n=5):
        return DataFrame("SELECT * FROM (%s) t LIMIT %d" % (self.sql, n))

    def execute(self):
        columns, rows = default_session().run_sql(self.sql)
        return DataFrame(self.sql, columns, rows)

    def fetch(self):
        return self if self.rows is not None else self.execute()

    def __len__(self):
        return len(self.fetch().rows)

    def __str__(self):
        data = self.fetch()
        lines = [data.columns] + [[str(v) for v in row] for row in data.rows]
        widths = [max(len(line[i]) for line in lines) for i in range(len(data.columns))]
        return "\n".join("  ".join(v.ljust(w) for v, w in zip(line, widths)).rstrip() for line in lines)

    __repr__ = __str__


def read_odps_table(name, *args, **kwargs):
    return DataFrame("SELECT * FROM %s" % name)


def read_odps_query(sql, *args, **kwargs):
    return DataFrame(sql)


class _Write:
    def __init__(self, df, table, overwrite):
        self.df, self.table, self.overwrite = df, table, overwrite

    def execute(self):
        verb = "INSERT OVERWRITE TABLE" if self.overwrite else "INSERT INTO"
        default_session().run_sql("%s %s %s" % (verb, self.table, self.df.sql))
        return self


def to_odps_table(df, table, overwrite=False, **kwargs):
    return _Write(df, table, overwrite)
